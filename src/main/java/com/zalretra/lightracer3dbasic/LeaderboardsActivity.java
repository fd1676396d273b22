package com.zalretra.lightracer3dbasic;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.GoogleAdView;

/**
 * Menu screen that opens one leaderboard per time range and shares the background music with the
 * screens it opens.
 */
public class LeaderboardsActivity extends Activity {

	private static final String TAG = "LeaderboardsActivity";
	
	/**
	 * Set true just before leaving for another screen or going back, so onPause leaves the music
	 * playing; onResume clears it again.
	 */
	private boolean continueMusic = false;
	
	private static final int MENU_SETTINGS = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before any content view is set; onCreate sets none, because the layout is built
		// in onStart.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        
        
	}

	
	/**
	 * When the activity is paused, we need to pause music, but only if we are not
	 * switching to another activity (in which case the next activity will manage music).
	 */
	@Override
	protected void onPause() {		
		super.onPause();
		
		if (!continueMusic) {
			MusicManager.pause();
		}		
	}

	/**
	 * Called when the activity resumes
	 */
	@Override
	protected void onResume() {		
		super.onResume();
		
		// Reset the continueMusic flag
		continueMusic = false;
		
		SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    boolean music = config.getBoolean(getString(R.string.key_pref_music), true);
	            	         
	    // If the preference says music is enabled, start it now
	    if (music) {
	    	// Called on every resume; the music preference defaults to on when it has never been
	    	// saved.
	    	MusicManager.start(this, 0);
	    }
	    
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back returns to the previous screen, which takes over the music, so onPause must not
			// pause it here.
			continueMusic = true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuItem m = menu.add(0, MENU_SETTINGS, 0, R.string.settings);
    	m.setIcon(R.drawable.ico_settings);
    	return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_SETTINGS: {
				// Goes through startLRActivity so the music keeps playing while the settings
				// screen is open.
				startLRActivity(new Intent(this, LightRacerPreferencesActivity.class));
				return true;
			}
		}
			
		return false;
	}

	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {	    
	    super.onSaveInstanceState(outState);	   
	}

	/**
	 * Starts an activity from this Activity. This method basically ensures that our music continues
	 * when this activity pauses to start another activity.
	 */
	public void startLRActivity(Intent i) {
		continueMusic = true;
		startActivity(i);
	}
	
	
	/**
	 * Configures the content view and all buttons/layouts/views
	 */
	private void configureContentView() {

		setContentView(R.layout.leaderboards);
		
		Button thisWeekButton = (Button)findViewById(R.id.this_week_button);
		
		thisWeekButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LeaderboardsActivity.this, LeaderboardActivity.class);
				i.putExtra(LeaderboardActivity.INTENT_EXTRA_DATE_TYPE, LeaderboardActivity.DATE_TYPE_THIS_WEEK);
				startLRActivity(i);								
			}
		});
		
		Button thisMonthButton = (Button)findViewById(R.id.this_month_button);
		
		thisMonthButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LeaderboardsActivity.this, LeaderboardActivity.class);
				i.putExtra(LeaderboardActivity.INTENT_EXTRA_DATE_TYPE, LeaderboardActivity.DATE_TYPE_THIS_MONTH);
				startLRActivity(i);								
			}
		});
		
		
		Button allTimeButton = (Button)findViewById(R.id.all_time_button);
		
		allTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(LeaderboardsActivity.this, LeaderboardActivity.class);
				i.putExtra(LeaderboardActivity.INTENT_EXTRA_DATE_TYPE, LeaderboardActivity.DATE_TYPE_ALL_TIME);
				startLRActivity(i);								
			}
		});
		
		TextView title = (TextView)findViewById(R.id.title);
		
		Typeface digital = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
		thisWeekButton.setTypeface(digital);
		thisMonthButton.setTypeface(digital);
		allTimeButton.setTypeface(digital);
		
		title.setTypeface(digital);
				
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Notify app stats that the Activity is starting		
		AppStatsMgr.start(this);
		
		// Runs on every onStart, so the layout and click listeners are rebuilt each time the
		// activity becomes visible again.
		configureContentView();
        
		// Looked up after configureContentView, since the ad view only exists once the layout is
		// set.
		GoogleAdView ad = (GoogleAdView)findViewById(R.id.ad);
        AdConfigurator.configureAd(ad);       
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Notify app stats that our activity is stopping
		AppStatsMgr.stop(this);
	}
	
	
}
