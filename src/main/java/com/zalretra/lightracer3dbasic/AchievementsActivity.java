/*
 * Shows the achievements screen by reading earned flags from the "SPAchievements" preferences and
 * colouring each label pair enabled or disabled in the digital font. The options menu either opens
 * a confirmation dialog, whose handler resets every flag plus the multiplayer match counter and
 * then redraws the labels, or opens the settings screen. The continueMusic flag is set before
 * leaving for another screen of the app, so that onPause keeps the music playing. onResume clears
 * that flag again. Analytics sessions are opened in onStart and closed in onStop.
 */
package com.zalretra.lightracer3dbasic;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

public class AchievementsActivity extends Activity {
	/**
	 * Passed to showDialog and matched in onCreateDialog to build the clear-confirmation dialog.
	 */
	private static final int DIALOG_CLEAR = 0;

	/**
	 * Menu item ids compared in onOptionsItemSelected.
	 */
	private static final int MENU_CLEAR = 0;
	private static final int MENU_SETTINGS = 1;
	
	private SharedPreferences achievementPrefs;
	
	private Typeface digital;
	
	/**
	 * True only while leaving for another screen of this app; onPause reads it, and onResume
	 * resets it.
	 */
	private boolean continueMusic = false;
	
	@Override
	protected Dialog onCreateDialog(int id) {
         // Any id other than DIALOG_CLEAR yields null.
         Dialog dialog = null;
         
         if(id == DIALOG_CLEAR) {
                 AchievementsClearDialog acd = new AchievementsClearDialog(this);
                 // The dialog reports Yes, No or Cancel through this handler; only Yes changes
                 // stored data.
                 acd.setHandler(new Handler() {
						@Override
						public void handleMessage(Message msg) {
							Bundle results = msg.getData();
							String clickResult = results.getString(AchievementsClearDialog.KEY_DIALOG_RESULT);
							if(clickResult.equals(AchievementsClearDialog.DIALOG_RESULT_YES)) {
								//  Clear the achievements
						         final SharedPreferences.Editor editor = achievementPrefs.edit();
						            
						         // These keys must match the ones AchievementsCalculator writes,
						         // or a cleared achievement would stay earned.
						         editor.putBoolean("LightracingPermit", false);
						         editor.putBoolean("LightracingLicense", false);
						         editor.putBoolean("LightracingTrophy", false);
						         editor.putBoolean("Holdout", false);
						         editor.putBoolean("TruePatience", false);
						         editor.putBoolean("InTheWrists", false);
						         editor.putBoolean("Competitor", false);
						         editor.putBoolean("Champion", false);
						         editor.putBoolean("SpeedingBullet", false);
						         editor.putBoolean("TimeTraveler", false);
						         editor.putBoolean("Liferacer", false);
						         editor.putBoolean("Collector", false);
						         editor.putBoolean("BorisGrishenko", false);
						         editor.putBoolean("Decimated", false);
						         editor.putBoolean("1337Racer", false);
						         // Resetting the match counter also restarts progress toward
						         // Competitor, which is granted once the count exceeds 2.
						         editor.putInt("MPMatchCount", 0); 
						         
						         // commit writes synchronously, so updateLabels reads the cleared
						         // values straight away.
						         editor.commit();
						         updateLabels();
							}
						}
                 });
                 dialog = acd;
         }
         
         return dialog;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.achievements);
		
		// The same file name is used by AchievementsCalculator; both must agree for earned
		// achievements to show here.
		this.achievementPrefs = getSharedPreferences("SPAchievements", MODE_PRIVATE);
		
		// Loaded once and reused for the title and every label pair.
		digital = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
		TextView achievementsTitle = (TextView)findViewById(R.id.achievements_title);
		achievementsTitle.setTypeface(digital);		
		
		// Needs achievementPrefs and digital set first, because it reads both.
		updateLabels();
	}
	
	/**
	 * Re-styles every achievement row from the current preference values; it runs on creation and
	 * after a clear.
	 */
	private void updateLabels() {
		styleAchievementLabel(R.id.achievement_permit_label,R.id.achievement_permit_about,"LightracingPermit");
		styleAchievementLabel(R.id.achievement_license_label,R.id.achievement_license_about,"LightracingLicense");
		styleAchievementLabel(R.id.achievement_trophy_label,R.id.achievement_trophy_about,"LightracingTrophy");
		styleAchievementLabel(R.id.achievement_holdout_label,R.id.achievement_holdout_about,"Holdout");
		styleAchievementLabel(R.id.achievement_patience_label,R.id.achievement_patience_about,"TruePatience");
		styleAchievementLabel(R.id.achievement_wrists_label,R.id.achievement_wrists_about,"InTheWrists");
		styleAchievementLabel(R.id.achievement_bullet_label,R.id.achievement_bullet_about,"SpeedingBullet");
		styleAchievementLabel(R.id.achievement_traveller_label,R.id.achievement_traveller_about,"TimeTraveler");
		styleAchievementLabel(R.id.achievement_competitor_label,R.id.achievement_competitor_about,"Competitor");
		styleAchievementLabel(R.id.achievement_champion_label,R.id.achievement_champion_about,"Champion");
		styleAchievementLabel(R.id.achievement_decimated_label,R.id.achievement_decimated_about,"Decimated");
		styleAchievementLabel(R.id.achievement_liferacer_label,R.id.achievement_liferacer_about,"Liferacer");
		styleAchievementLabel(R.id.achievement_collector_label,R.id.achievement_collector_about,"Collector");
		styleAchievementLabel(R.id.achievement_boris_label,R.id.achievement_boris_about,"BorisGrishenko");
		// There's an easter egg achievement.
		styleHiddenAchievement(R.id.achievement_1337racer_label,R.id.achievement_1337racer_about,"1337Racer");
		
	}
	
	/**
	 * A key that was never written reads as false, so that achievement shows as not earned.
	 */
	private void styleAchievementLabel(int textId, int aboutTextID, String key) {
		TextView textView = (TextView)findViewById(textId);
		TextView aboutTextView = (TextView)findViewById(aboutTextID);
		
		Resources res = getResources();
		
		if(achievementPrefs.getBoolean(key, false)) {
			textView.setTextColor(res.getColor(R.color.achievement_enabled));
			aboutTextView.setTextColor(res.getColor(R.color.achievement_enabled));
		}
		else {
			textView.setTextColor(res.getColor(R.color.achievement_disabled));
			aboutTextView.setTextColor(res.getColor(R.color.achievement_disabled));
		}
		
		textView.setTypeface(digital);
		aboutTextView.setTypeface(digital);
		
	}
	
	/**
	 * Also swaps the text itself, so an unearned hidden achievement shows only the placeholder
	 * strings rather than its name and description.
	 */
	private void styleHiddenAchievement(int textID, int aboutTextID, String key) {
		TextView textView = (TextView)findViewById(textID);
		TextView aboutTextView = (TextView)findViewById(aboutTextID);
		
		Resources res = getResources();
		
		if(achievementPrefs.getBoolean(key, false)) {
			textView.setText(R.string.achievement_1337racer);
			aboutTextView.setText(R.string.achievement_1337racer_about);
			textView.setTextColor(res.getColor(R.color.achievement_enabled));
			aboutTextView.setTextColor(res.getColor(R.color.achievement_enabled));
		}
		else {
			textView.setText(R.string.achievement_hidden);
			aboutTextView.setText(R.string.achievement_hidden_about);
			textView.setTextColor(res.getColor(R.color.achievement_disabled));
			aboutTextView.setTextColor(res.getColor(R.color.achievement_disabled));
		}
		
		textView.setTypeface(digital);
		aboutTextView.setTypeface(digital);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// Back returns to a screen of this app, so the music should not stop.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Going back to the previous Activity keeps the music playing.
			continueMusic = true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
    protected void onPause() {
        super.onPause();
        // Music pauses only when the app is left, for example by pressing Home.
        if(!continueMusic) MusicManager.pause();

    }

    protected void onResume() {
        super.onResume();
        
        // Cleared on each return so that a later pause, not caused by in-app navigation, stops the
        // music.
        continueMusic = false;
        
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		
        // When the music preference has never been set, the default of true starts the music.
        if(settings.getBoolean(getString(R.string.key_pref_music), true)) {
            MusicManager.start(this, 0);	
		}
        
    }
    
	protected void onDestroy() {
		super.onDestroy();
		
		this.achievementPrefs = null;
		digital = null;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clear is in group 0 at order 0 and Settings is in group 1 at order 1, so Clear is listed
        // first.
        menu.add(0, MENU_CLEAR, 0, R.string.clear_achievements)
            .setIcon(R.drawable.ico_delete);
        menu.add(1, MENU_SETTINGS, 1, R.string.settings)
        .setIcon(R.drawable.ico_settings);
        
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  boolean handled = false;
	  Intent intent = null;
	  if(item.getItemId() == MENU_CLEAR) {
		  showDialog(DIALOG_CLEAR);
		  handled = true;
	  }
	  else if(item.getItemId() == MENU_SETTINGS) {
		  intent = new Intent(AchievementsActivity.this,LightRacerPreferencesActivity.class);
		  startLRActivity(intent);
		  handled = true;
	  }	  
	  
	  return handled;
	}
	
	/**
	 * The flag must be set before startActivity because this activity's onPause runs as the new
	 * one comes up.
	 */
	public void startLRActivity(final Intent intent) {
		continueMusic = true;
		startActivity(intent);
	}	
	
	@Override
	protected void onStart() {
		super.onStart();

		// Each visible period of the screen brackets one analytics session.
		AppStatsMgr.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();

		AppStatsMgr.stop(this);
	}

}
