/*
 * Shows the game's settings screen from the preferences resource and applies changes while they
 * are made: music is turned on or released, the tilt-look warning is shown, and the music volume
 * is updated. A change listener is registered in onCreate and unregistered in onDestroy. Music
 * runs while this screen is in front and pauses on leaving, except when Back returns to the
 * previous screen.
 */
package com.zalretra.lightracer3dbasic;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

public class LightRacerPreferencesActivity extends PreferenceActivity {
    private static final int MENU_CLOSE = 0;
    
    /**
     * Kept in a field so the same instance can be unregistered in onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener callback;
    
    private boolean continueMusic = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        callback = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            	// Runs on every preference change whatever the key, so the music state always
            	// follows the current music setting (default on).
            	if (sharedPreferences.getBoolean(getString(R.string.key_pref_music), true)) {
            		MusicManager.start(LightRacerPreferencesActivity.this, -1);
            	} else {
            		MusicManager.release();
            	}
            	
            	// The warning appears on any change, not only the tilt key, for as long as tilt
            	// look stays enabled.
            	if (sharedPreferences.getBoolean(getString(R.string.key_pref_tilt_look), false)) {
            		Toast.makeText(LightRacerPreferencesActivity.this, R.string.tilt_look_warning, Toast.LENGTH_LONG).show();
            	}
            	
            	// Only a change to the volume key updates the playing volume.
            	if (key.equals(getString(R.string.key_pref_music_volume))) {
            		MusicManager.updateVolumeFromPrefs(LightRacerPreferencesActivity.this);
            	}
            }
        };
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(callback);        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(0, MENU_CLOSE, 0, R.string.close);
        
        item.setIcon(R.drawable.ico_close);
        
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Back sets continueMusic, so the music keeps playing into the previous screen; leaving
        // any other way pauses it.
        if (!continueMusic) {
        	MusicManager.pause();
        }
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		continueMusic = false;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Resumes music on return if it is enabled, since a previous pause may have stopped it.
		if (prefs.getBoolean(getString(R.string.key_pref_music), true)) {
			MusicManager.start(this, -1);
		}
	}

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (callback != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.unregisterOnSharedPreferenceChangeListener(callback);        
        }
        
        callback = null;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        int id = item.getItemId();
        
        if (id == MENU_CLOSE) {
            this.finish();
            
            result = true;
        }
        
        return result;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// Tells onPause not to pause the music, because Back returns to a screen of the game.
    		continueMusic = true;
    	}
    	
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        AppStatsMgr.start(this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        AppStatsMgr.stop(this);
    }    
}
