/*
 * Presents the solo play menu: four mode buttons, a random tip, background music and an ad.
 * onStart rebuilds the content view and ad, onResume restarts music and picks a tip, and onPause
 * pauses music unless startLRActivity set continueMusic for a launch that should keep it playing.
 * The campaign and classic buttons open managed dialogs whose Handlers read the "Result" string;
 * allowed choices call startGame, and others show a full-version notice through LiteUtil.
 * startGame packs mode, difficulty, CPU count, lives flag and map into an intent for the game
 * activity.
 */
package com.zalretra.lightracer3dbasic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.GoogleAdView;

import java.util.Random;

/**
 * This Activity presents a number of solo game play options
 * to the user in the form of 4 buttons.
 *
 */
public class PlaySoloActivity extends Activity {

	private static final int MENU_SETTINGS = 0;
	/**
	 * Dialog ids used with showDialog and matched in onCreateDialog. MENU_SETTINGS also equals 0,
	 * but menu ids are a separate namespace.
	 */
	private static final int DIALOG_CAMPAIGN = 0;
	private static final int DIALOG_CLASSIC = 1;
	private static final int DIALOG_CUSTOM = 2;
	/**
	 * Set true only by startLRActivity and reset on every resume, so only the pause caused by that
	 * launch leaves the music running.
	 */
	private boolean continueMusic = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before any content view is set, which happens later
		// in onStart.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	             WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		// For managed dialogs the platform calls this once per id and reuses the returned dialog,
		// with its Handler, on later showDialog calls.
		if (id == DIALOG_CAMPAIGN) {
			SoloCampaignDialog dialog = new SoloCampaignDialog(this);
			dialog.setHandler(new Handler() {
				public void handleMessage(Message msg) {
					String result = msg.getData().getString("Result");
					if ("Easy".equals(result)) {
						// Easy campaign passes trialMode false, giving Solo mode; the CPU count
						// and lives flag are ignored, and Map -1 is still sent.
						startGame("Easy", false, -1, false, -1);
					} else if ("Medium".equals(result)) {
						LiteUtil.showLiteDialog(PlaySoloActivity.this, R.string.higher_difficulties_available_in_full_version);
					} else if ("Hard".equals(result)) {
						LiteUtil.showLiteDialog(PlaySoloActivity.this, R.string.higher_difficulties_available_in_full_version);
					}
				}
			});
			d = dialog;
		} else if (id == DIALOG_CLASSIC) {
			SoloClassicDialog dialog = new SoloClassicDialog(this);
			dialog.setHandler(new Handler() {
				public void handleMessage(Message msg) {
					String result = msg.getData().getString("Result");
					if ("Vs1CPU".equals(result)) {
						// Vs1CPU gives TimeTrial mode with CpuPlayers 1, InfLives true, Difficulty
						// Easy and Map 0.
						startGame("Easy", true, 1, true, 0);
					} else if ("Vs2CPU".equals(result)) {
						LiteUtil.showLiteDialog(PlaySoloActivity.this, R.string.two_classic_available_in_full_version);
					}
				}
			});
			d = dialog;
		} else if (id == DIALOG_CUSTOM) {
			SoloCustomDialog dialog = new SoloCustomDialog(this);
			dialog.setHandler(new Handler() {
				public void handleMessage(Message msg) {
					// A Start result carries the map under Level, plus CpuPlayers and Difficulty,
					// all read from the same data Bundle.
					if (msg.getData().getString("Result").equals("Start")) {
						int map = msg.getData().getInt("Level");
						int cpuPlayers = msg.getData().getInt("CpuPlayers");
						String difficulty = msg.getData().getString("Difficulty");
						startGame(difficulty, true, cpuPlayers, true, map);
					}
				}
				
			});
			d = dialog;
		}
		return d;
	}
	
	/**
	 * Speed trials call ("Easy", true, 1, false, -1), which gives Mode TimeTrial, CpuPlayers 1,
	 * InfLives false, Difficulty Easy and Map -1. A cpuPlayers of -1 leaves the CpuPlayers extra
	 * out entirely.
	 */
	private void startGame(String difficulty, boolean trialMode, int cpuPlayers, boolean infLives, int map) {
		Intent i = new Intent(PlaySoloActivity.this, LightRacerGameActivity.class);
		if (trialMode) {
			i.putExtra("Mode", "TimeTrial");
			if (cpuPlayers > -1) {
				i.putExtra("CpuPlayers", cpuPlayers);
			}
			i.putExtra("InfLives", infLives);
		} else {
			i.putExtra("Mode", "Solo");
		}
		i.putExtra("Difficulty", difficulty);
		i.putExtra("Map", map);
		// Music is paused here before launch. continueMusic stays false, so the following onPause
		// pauses it as well.
		MusicManager.pause();
		startActivity(i);
	}

	@Override
	protected void onPause() { 
	   super.onPause();
	   if (!continueMusic)
		   MusicManager.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();   	
		// Clears the flag set by startLRActivity once this screen is back in the foreground.
		continueMusic = false;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	    boolean music = pref.getBoolean(getString(R.string.key_pref_music), true);
	    if (music) {
	    	// Music starts only when the music preference is on; the preference defaults to true
	    	// when it has never been set.
	    	MusicManager.start(PlaySoloActivity.this, 0);
	    }
	    handleTipText();
	}

	private void handleTipText() {
		TextView tipText = (TextView) findViewById(R.id.tip_text);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
	    boolean tips = pref.getBoolean(getString(R.string.key_pref_tips), true);
	    if (tips) {
	    	Random random = new Random();
	    	// Must equal the number of cases: nextInt returns 0 to 6, and each value picks one
	    	// tip. A value with no matching case would leave the previous text.
	    	final int numberOfTips = 7;
			switch (random.nextInt(numberOfTips)) {
				case 0: tipText.setText(R.string.tip_achievements); break;
				case 1: tipText.setText(R.string.tip_menu_button); break;
				case 2: tipText.setText(R.string.tip_music); break;
				case 3: tipText.setText(R.string.tip_on_screen_buttons); break;
				case 4: tipText.setText(R.string.tip_performance); break;
				case 5: tipText.setText(R.string.tip_perspectives); break;
				case 6: tipText.setText(R.string.tip_tips); break;
			}
	    } else {
	    	// Clearing the text when tips are off stops a tip from an earlier resume from staying
	    	// on screen.
	    	tipText.setText("");
	    }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// add the Settings menu item
		MenuItem menuItem = menu.add(0, MENU_SETTINGS, 0, R.string.settings);
		menuItem.setIcon(R.drawable.ico_settings);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// handle the user selection for menu items
		boolean result = false;
		if (item.getItemId() == MENU_SETTINGS) {
			// start the Preferences activity
			Intent i = new Intent(PlaySoloActivity.this, LightRacerPreferencesActivity.class);
			// Goes through startLRActivity so the music keeps playing behind the preferences
			// screen.
			startLRActivity(i);
			result = true;
		} 
		return result;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	public void startLRActivity(Intent i) {
		continueMusic = true;
		startActivity(i);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The layout is rebuilt on every start. onResume's tip lookup relies on it, which works
		// because onStart always runs before onResume.
		configureContentView();
		// The ad view belongs to the layout just set, so it is configured after setContentView.
		AdConfigurator.configureAd((GoogleAdView) findViewById(R.id.ad));
		AppStatsMgr.start(PlaySoloActivity.this);
	}

	private void configureContentView() {
		setContentView(R.layout.solo_menu);

		Button soloCampaignButton = (Button) findViewById(R.id.solo_campaign_button);
		Button speedTrialsButton = (Button) findViewById(R.id.speed_trials_button);
		Button classicButton = (Button) findViewById(R.id.classic_vs_cpu_button);
		Button customGameButton = (Button) findViewById(R.id.custom_game_button);
		
		soloCampaignButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CAMPAIGN);
			}
		});

		speedTrialsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startGame("Easy", true, 1, false, -1);
			}
		});
		
		classicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_CLASSIC);
			}
		});

		customGameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Custom games only show the full-version notice here, so this menu never opens
				// DIALOG_CUSTOM.
				LiteUtil.showLiteDialog(PlaySoloActivity.this, R.string.custom_available_in_full_version);
			}
		});
		
		TextView title = (TextView) findViewById(R.id.title);
		TextView standardModesLabel = (TextView) findViewById(R.id.standard_modes_label);
		TextView standardDesc = (TextView) findViewById(R.id.standard_modes_desc_text);
		TextView funModesLabel = (TextView) findViewById(R.id.fun_modes_label);
		TextView funDesc = (TextView) findViewById(R.id.fun_modes_desc_text);
		TextView tipText = (TextView) findViewById(R.id.tip_text);
		
		// One font loaded from assets is shared by all ten views below.
		Typeface digital = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
		soloCampaignButton.setTypeface(digital);
		speedTrialsButton.setTypeface(digital);
		classicButton.setTypeface(digital);
		customGameButton.setTypeface(digital);
		title.setTypeface(digital);
		standardModesLabel.setTypeface(digital);
		standardDesc.setTypeface(digital);
		funModesLabel.setTypeface(digital);
		funDesc.setTypeface(digital);
		tipText.setTypeface(digital);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops stats tracking to pair with AppStatsMgr.start in onStart.
		AppStatsMgr.stop(PlaySoloActivity.this);
	}	
	
}
