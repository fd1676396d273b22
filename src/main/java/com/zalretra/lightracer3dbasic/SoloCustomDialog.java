/*
 * Shows a cancelable, themed dialog where the player sets up a custom solo game. The player picks
 * a level, a CPU player count and a difficulty from three spinners filled from string-array
 * resources. Pressing start packs the three choices and DIALOG_RESULT_START into one Message
 * bundle, sends it to the Handler given by setHandler and dismisses. Cancelling sends only
 * DIALOG_RESULT_CANCEL, so the handler must check the result before reading the other keys.
 */
package com.zalretra.lightracer3dbasic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

public class SoloCustomDialog extends Dialog {
	
	public static final String KEY_DIALOG_RESULT = "Result";
	public static final String DIALOG_RESULT_CANCEL = "Cancel";
	public static final String DIALOG_RESULT_START = "Start";

	/**
	 * These keys hold the values sent with DIALOG_RESULT_START: the level and the CPU player count
	 * as ints, the difficulty as a string.
	 */
	public static final String KEY_DIALOG_LEVEL = "Level";
	public static final String KEY_DIALOG_CPU_PLAYERS = "CpuPlayers";
	public static final String KEY_DIALOG_DIFFICULTY = "Difficulty";

	private Handler handler;

	public SoloCustomDialog(Context context) {
		super(context, R.style.LightRacerDialogTheme);		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setCancelable(true);		

		setContentView(R.layout.solo_custom_game_dialog);		

		final Spinner levelSpinner = (Spinner) findViewById(R.id.level_spinner);
		// Each spinner shows its array through the platform's simple item layouts. The selected
		// position, not the item text, is what gets sent.
		ArrayAdapter<CharSequence> levelAdapter = ArrayAdapter.createFromResource(
				this.getContext(), R.array.levels, android.R.layout.simple_spinner_item);
		levelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		levelSpinner.setAdapter(levelAdapter);

		final Spinner cpuPlayersSpinner = (Spinner) findViewById(R.id.cpu_players_spinner);
		ArrayAdapter<CharSequence> cpuPlayersAdapter = ArrayAdapter.createFromResource(
				this.getContext(), R.array.cpu_player_options, android.R.layout.simple_spinner_item);
		cpuPlayersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cpuPlayersSpinner.setAdapter(cpuPlayersAdapter);
		
		final Spinner difficultySpinner = (Spinner) findViewById(R.id.difficulty_spinner);
		ArrayAdapter<CharSequence> difficultyAdapter = ArrayAdapter.createFromResource(
				this.getContext(), R.array.difficulty_options, android.R.layout.simple_spinner_item);
		difficultyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		difficultySpinner.setAdapter(difficultyAdapter);
		
		
        Button startGameButton = (Button)findViewById(R.id.start_game_button);
        startGameButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Message m = new Message();
				Bundle b = new Bundle();
				// The level is sent as the zero-based spinner position, so its meaning depends on
				// the order of entries in R.array.levels.
				b.putInt(KEY_DIALOG_LEVEL, levelSpinner.getSelectedItemPosition());
				// The position is shifted by one, so position 0 of cpu_player_options sends 1 CPU
				// player and position 2 sends 3.
				b.putInt(KEY_DIALOG_CPU_PLAYERS, cpuPlayersSpinner.getSelectedItemPosition() + 1);

				// Positions 1 and 2 map to Medium and Hard. Every other position sends Easy,
				// including 0 and the -1 a spinner reports when nothing is selected. These are the
				// same strings SoloCampaignDialog uses for its difficulty results.
				if(difficultySpinner.getSelectedItemPosition() == 1)
				{
					b.putString(KEY_DIALOG_DIFFICULTY, "Medium");
				}
				else if(difficultySpinner.getSelectedItemPosition() == 2)
				{
					b.putString(KEY_DIALOG_DIFFICULTY, "Hard");
				}
				else
				{
					b.putString(KEY_DIALOG_DIFFICULTY, "Easy");
				}
				
				b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_START);
				m.setData(b);
				handler.sendMessage(m);
				dismiss();
			}
		});
        
        Typeface digital = Typeface.createFromAsset(getContext().getAssets(), "fonts/digital.ttf");
        startGameButton.setTypeface(digital);
        
        TextView title = (TextView)findViewById(R.id.title);
        title.setTypeface(digital);

        TextView levelLabel = (TextView)findViewById(R.id.level_label);
        levelLabel.setTypeface(digital);

        TextView cpuPlayersLabel = (TextView)findViewById(R.id.cpu_players_label);
        cpuPlayersLabel.setTypeface(digital);

        TextView difficultyLabel = (TextView)findViewById(R.id.difficulty_label);
        difficultyLabel.setTypeface(digital);

        // If they cancel, send a cancel message to the handler
		setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface arg0) {
				// A cancel carries only the result key, with no level, player or difficulty
				// values.
				Message m = new Message();
				Bundle b = new Bundle();
				b.putString(KEY_DIALOG_RESULT, DIALOG_RESULT_CANCEL);
				m.setData(b);
				handler.sendMessage(m);
			}
		});

	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

}
