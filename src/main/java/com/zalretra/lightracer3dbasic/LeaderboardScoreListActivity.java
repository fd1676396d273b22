/*
 * Shows one leaderboard list as a table. It reads the solo or speed trial score list from the
 * intent, builds a header row for that kind of list and then adds one numbered row per score. If
 * both extras are present the solo list wins, and if neither is present only an empty header row
 * remains.
 */
package com.zalretra.lightracer3dbasic;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zalretra.lightracer3dbasic.leaderboard.SoloGameScore;
import com.zalretra.lightracer3dbasic.leaderboard.SpeedTrialGameScore;

import java.util.ArrayList;

public class LeaderboardScoreListActivity extends Activity
{
	private static final String TAG = "LeaderboardScoreListActivity";

	public static final String INTENT_EXTRA_SOLO_SCORES = "SoloScores";
	public static final String INTENT_EXTRA_SPEED_TRIAL_SCORES = "SpeedTrialScores";

	private ArrayList<SoloGameScore> soloScores;
	private ArrayList<SpeedTrialGameScore> speedTrialScores;

	/**
	 * The rows added in code are tracked so a rebuild can remove exactly those, leaving the header
	 * row from the layout in place.
	 */
	private ArrayList<TableRow> tableRows;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.leaderboardscore_list);

		soloScores = (ArrayList<SoloGameScore>)getIntent().getSerializableExtra(INTENT_EXTRA_SOLO_SCORES);
		speedTrialScores = (ArrayList<SpeedTrialGameScore>)getIntent().getSerializableExtra(INTENT_EXTRA_SPEED_TRIAL_SCORES);
		
		tableRows = new ArrayList<TableRow>();		
		populateTable();
	}	
	
	private void populateTable()
	{
		TableLayout table = (TableLayout) findViewById(R.id.stats_table);
		TableRow headerRow = (TableRow) findViewById(R.id.stats_header_row);
		// The header is emptied and the earlier rows are removed first, so calling populateTable
		// again does not duplicate anything.
		headerRow.removeAllViews();
		
		for (TableRow row : tableRows)
		{
			table.removeView(row);
		}
		tableRows.clear();
		
		// Numbering starts at 1 through ++i, following the order of the list as received.
		int i = 0;
		if (soloScores != null)
		{
			// There are five columns, and each solo row from createTableRow supplies five matching
			// cells.
			headerRow.addView(createHeaderColumn("#"), new TableRow.LayoutParams());
			headerRow.addView(createHeaderColumn("Name"), new TableRow.LayoutParams());
			headerRow.addView(createHeaderColumn("Difficulty"), new TableRow.LayoutParams());
			headerRow.addView(createHeaderColumn("Lives"), new TableRow.LayoutParams());
			headerRow.addView(createHeaderColumn("Score"), new TableRow.LayoutParams());		
			
			for (SoloGameScore score : soloScores)
			{
				TableRow row = createTableRow(++i, score);
				tableRows.add(row);
				table.addView(row, new TableLayout.LayoutParams());
			}
		}
		else if (speedTrialScores != null)
		{
			// There are four columns here, matching the four cells of the speed trial row
			// overload.
			headerRow.addView(createHeaderColumn("#"), new TableRow.LayoutParams());
			headerRow.addView(createHeaderColumn("Name"), new TableRow.LayoutParams());
			headerRow.addView(createHeaderColumn("Speed"), new TableRow.LayoutParams());
			headerRow.addView(createHeaderColumn("Score"), new TableRow.LayoutParams());
			
			for (SpeedTrialGameScore score : speedTrialScores)
			{
				TableRow row = createTableRow(++i, score);
				tableRows.add(row);
				table.addView(row, new TableLayout.LayoutParams());		
			}
		}
	}
	
	private TextView createHeaderColumn(String text)
	{
		TextView v = new TextView(this);
		v.setText(text);
		v.setTextColor(getResources().getColor(R.color.game_table_header));
		v.setPadding(3,3,3,3);
		return v;
	}

	/**
	 * The overload is picked by the score's static type, so each list gets its own column layout.
	 */
	private TableRow createTableRow(int number, SoloGameScore score)
	{
		TableRow row = new TableRow(this);
		row.addView(createDataColumn(number + ""), new TableRow.LayoutParams());
		row.addView(createDataColumn(score.getName()), new TableRow.LayoutParams());
		String difficulty = "";
		// Any other difficulty shows an empty cell.
		if (score.getDifficulty() == LightRacerConstants.DIFFICULTY_EASY)
		{
			difficulty = getString(R.string.easy);
		}
		else if (score.getDifficulty() == LightRacerConstants.DIFFICULTY_MEDIUM)
		{
			difficulty = getString(R.string.medium);
		}
		else if (score.getDifficulty() == LightRacerConstants.DIFFICULTY_HARD)
		{
			difficulty = getString(R.string.hard);
		}
		row.addView(createDataColumn(difficulty), new TableRow.LayoutParams());
		// Numbers become text by string concatenation with "", with no formatting.
		row.addView(createDataColumn(score.getLivesRemaining() + ""), new TableRow.LayoutParams());
		row.addView(createDataColumn(score.getScore() + ""), new TableRow.LayoutParams());
		return row;
	}
	
	private TableRow createTableRow(int number, SpeedTrialGameScore score)
	{
		TableRow row = new TableRow(this);
		row.addView(createDataColumn("" + number), new TableRow.LayoutParams());
		row.addView(createDataColumn(score.getName()), new TableRow.LayoutParams());
		row.addView(createDataColumn(score.getSpeed() + ""), new TableRow.LayoutParams());
		row.addView(createDataColumn(score.getScore() + ""), new TableRow.LayoutParams());
		return row;
	}

	/**
	 * Same as the header cells but with the data color, so rows and header line up with equal
	 * padding.
	 */
	private TextView createDataColumn(String text)
	{
		TextView v = new TextView(this);
		v.setText(text);
		v.setTextColor(getResources().getColor(R.color.game_table_data));
		v.setPadding(3,3,3,3);
		return v;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		soloScores = null;
		tableRows = null;
	}
}
