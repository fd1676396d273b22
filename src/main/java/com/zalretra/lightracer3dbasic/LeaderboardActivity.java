/*
 * Shows online leaderboard scores for the period named in the launching intent, in Solo and Speed
 * Trial tabs. onCreate adds placeholder tabs. onStart shows a progress dialog and asks an
 * OnlineGateway for the solo scores, and only when those arrive without error does it ask for the
 * speed trial scores. When both lists arrive, populateTabs replaces the tabs with two
 * LeaderboardScoreListActivity screens, each given one list. An error at either step shows an
 * error dialog and closes the progress dialog. Music follows the same continueMusic rule as the
 * other screens.
 */
package com.zalretra.lightracer3dbasic;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TextView;

import com.zalretra.lightracer3dbasic.leaderboard.OnlineGateway;
import com.zalretra.lightracer3dbasic.leaderboard.SoloGameScore;
import com.zalretra.lightracer3dbasic.leaderboard.SpeedTrialGameScore;

import java.io.Serializable;
import java.util.ArrayList;

public class LeaderboardActivity extends TabActivity
{
	private static final int MENU_SETTINGS = Menu.NONE + 0;

    private static final String TAB_SPEC_SOLO = "Solo";
    private static final String TAB_SPEC_SPEED_TRIAL = "Speed Trial";
	private static final String TAG = "LeaderboardActivity";

	/**
	 * These values are read from INTENT_EXTRA_DATE_TYPE and passed as they are to both gateway
	 * requests.
	 */
	public static final int DATE_TYPE_THIS_WEEK = 0;
	public static final int DATE_TYPE_THIS_MONTH = 1;
	public static final int DATE_TYPE_ALL_TIME = 2;

	public static final String INTENT_EXTRA_DATE_TYPE = "DateType";

    private ArrayList<SoloGameScore> soloScores;
    private ArrayList<SpeedTrialGameScore> speedTrialScores;

    private boolean continueMusic = false;
    private ProgressDialog pd;
    private OnlineGateway gw;
    private int dateType;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);    	
    	
        setContentView(R.layout.leaderboard);
        
        TextView title = (TextView) findViewById(R.id.title);
        Typeface digital = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
        title.setTypeface(digital);        

        TabHost tabHost = getTabHost();

        // Add Solo tab to tab host
        tabHost.addTab(tabHost.newTabSpec(TAB_SPEC_SOLO)
        	.setIndicator(TAB_SPEC_SOLO, getResources().getDrawable(R.drawable.solo_icon))
        	.setContent(R.id.tabfiller));
        
        // Add Speed Trial tab to tab host
        tabHost.addTab(tabHost.newTabSpec(TAB_SPEC_SPEED_TRIAL)
            .setIndicator(TAB_SPEC_SPEED_TRIAL, getResources().getDrawable(R.drawable.speed_trial_icon))        	
        	.setContent(R.id.tabfiller));
        
        // Without the extra, all-time scores are shown; a value outside the three constants keeps
        // the layout's title text but is still sent to the gateway.
        dateType = getIntent().getIntExtra(INTENT_EXTRA_DATE_TYPE, DATE_TYPE_ALL_TIME);

        if (dateType == DATE_TYPE_ALL_TIME)
        {
        	title.setText(getText(R.string.all_time));
        }
        else if (dateType == DATE_TYPE_THIS_MONTH)
        {
        	title.setText(getText(R.string.this_month));
        }
        else if (dateType == DATE_TYPE_THIS_WEEK)
        {
        	title.setText(getText(R.string.this_week));
        }
    }

    private void populateTabs()
    {
        TabHost tabHost = getTabHost();
        // Clears the placeholder tabs so the real tabs can take their place under the same tags.
        tabHost.clearAllTabs();

        // Tab for Solo
        Intent soloScoreListIntent = new Intent(this, LeaderboardScoreListActivity.class);
        Bundle b1 = new Bundle();
        // Each intent carries only one list, and the list screen uses the extra it finds to decide
        // which table to build.
        b1.putSerializable(LeaderboardScoreListActivity.INTENT_EXTRA_SOLO_SCORES, soloScores);
        soloScoreListIntent.putExtras(b1);
        tabHost.addTab(tabHost.newTabSpec(TAB_SPEC_SOLO)
            	.setIndicator(TAB_SPEC_SOLO, getResources().getDrawable(R.drawable.solo_icon))
            	.setContent(soloScoreListIntent));
        
        // Tab for Speed Trial
        Intent speedTrialScoreListIntent = new Intent(this, LeaderboardScoreListActivity.class);
        Bundle b2 = new Bundle();
        b2.putSerializable(LeaderboardScoreListActivity.INTENT_EXTRA_SPEED_TRIAL_SCORES, speedTrialScores);
        speedTrialScoreListIntent.putExtras(b2);
        tabHost.addTab(tabHost.newTabSpec(TAB_SPEC_SPEED_TRIAL)
            .setIndicator(TAB_SPEC_SPEED_TRIAL, getResources().getDrawable(R.drawable.speed_trial_icon))        	
        	.setContent(speedTrialScoreListIntent));   	
    }

    @Override
	protected void onStart()
	{
		super.onStart();
		AppStatsMgr.start(this);
		// A new gateway is created and both lists are fetched again each time the screen becomes
		// visible.
		gw = new OnlineGateway(this);
		showProgress();
		gw.getSoloLeaderBoard(dateType, new Handler()
		{
			@Override
			public void handleMessage(Message message)
			{
				// The reply carries either an "Exception" entry or the scores under "SoloScores";
				// a non-null exception takes priority.
				Serializable serializedException = message.getData().getSerializable("Exception");
				if (serializedException != null)
				{
					Exception exception = (Exception)serializedException;
					LightRacerUI.showErrorDialog(LeaderboardActivity.this, exception);
					endProgress();
				}
				else
				{
					soloScores = (ArrayList<SoloGameScore>) message.getData().getSerializable("SoloScores");
					// The second request is nested so it runs only after solo scores have arrived,
					// and populateTabs then sees both lists set.
					gw.getSpeedTrialLeaderBoard(dateType, new Handler()
					{
						@Override
						public void handleMessage(Message message)
						{
							Serializable serializedException = message.getData().getSerializable("Exception");
							if (serializedException != null)
							{
								Exception exception = (Exception)serializedException;
								LightRacerUI.showErrorDialog(LeaderboardActivity.this, exception);
							}
							else
							{
								speedTrialScores = (ArrayList<SpeedTrialGameScore>) message.getData().getSerializable("SpeedTrialScores");
								populateTabs();
							}
							// Runs on success and on failure alike, so the dialog never stays open
							// after the second reply.
							endProgress();
						}
					});
				}
			}
		});
	}

    @Override
    protected void onResume()
    {
    	super.onResume();
    	continueMusic = false;
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
        if (sharedPrefs.getBoolean(getString(R.string.key_pref_music), true))
        {
        	MusicManager.start(this, 0);
        }
    }
    @Override
    protected void onPause()
    {
    	super.onPause();
        if (!continueMusic)
        {
        	MusicManager.pause();
        }
    }

    private void showProgress()
    {
    	// Dismisses any earlier dialog first, so a repeated onStart never leaves two dialogs open.
    	endProgress();
		pd = LightRacerUI.createProgressDialog(this, R.string.retrieving_leaderboard_scores);
    }    

    private void endProgress()
    {
    	if (pd != null)
    	{
    		pd.dismiss();
    		pd = null;
    	}
    }    

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		endProgress();
		// A fetch still running then sends its result to no handler.
		if (gw != null)
		{
			gw.release();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings).setIcon(R.drawable.ico_settings);
    	return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = false;
    	int id = item.getItemId();
    	switch (id)
		{
			case MENU_SETTINGS:
			{
	    		Intent preferencesActivity = new Intent(this, LightRacerPreferencesActivity.class);
	    		startLRActivity(preferencesActivity);
	    		retVal = true;
	    		break;
			}
		}
		return retVal;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	continueMusic = true;
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Used for each screen change started from here, so the music keeps playing.
	 */
	public void startLRActivity(Intent intent)
	{
		continueMusic = true;
		startActivity(intent);		
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		AppStatsMgr.stop(this);
	}
}
