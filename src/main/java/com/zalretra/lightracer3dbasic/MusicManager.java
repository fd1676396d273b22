package com.zalretra.lightracer3dbasic;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Plays the looping background music: track 0 is the menu music, 1 the game music, 2 the end
 * screen music, and -1 asks for whichever track was last started. The callers check the music
 * setting themselves. Synchronized because the ending sequence calls it from the game thread.
 */
public class MusicManager {
	
	private static final String TAG = "MusicManager";
	private static final int[] TRACKS = {R.raw.menu_music, R.raw.game_music, R.raw.end_game_music};
	
	private static MediaPlayer player;
	/**
	 * -1 until a track is first started. It is kept across release, so start with -1 resumes the
	 * last track.
	 */
	private static int currentTrack = -1;
	
	public static synchronized void start(Context context, int track) {
		start(context, track, false);
	}
	
	/**
	 * Starts the track looping. The same track is left playing (or resumed) where it is, unless
	 * fromBeginning is set; a different track replaces the one playing.
	 */
	public static synchronized void start(Context context, int track, boolean fromBeginning) {
		if (track == -1) {
			// If nothing was started yet, -1 means the menu track.
			track = currentTrack == -1 ? 0 : currentTrack;
		}
		
		// Same track with a player still held: its position is kept, and it only rewinds when
		// asked.
		if (player != null && track == currentTrack) {
			if (fromBeginning) {
				player.seekTo(0);
			}
		} else {
			release();
			// Set before create, so a track that fails to open is retried on the next start.
			currentTrack = track;
			// The application context keeps the player from holding on to an activity.
			player = MediaPlayer.create(context.getApplicationContext(), TRACKS[track]);
			if (player == null) {
				Log.w(TAG, "Music track " + track + " could not be opened");
				return;
			}
			player.setLooping(true);
		}
		
		// Read on every start, so a changed volume setting applies the next time music starts.
		updateVolumeFromPrefs(context);
		if (!player.isPlaying()) {
			player.start();
		}
	}
	
	public static synchronized void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}
	
	/**
	 * Frees the player; the track is remembered so start with -1 brings it back.
	 */
	public static synchronized void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
	
	public static synchronized void updateVolumeFromPrefs(Context context) {
		if (player == null) {
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String volume = prefs.getString(context.getString(R.string.key_pref_music_volume),
				context.getResources().getStringArray(R.array.volume_values)[0]);
		// The stored value must parse as a float; setVolume takes 0 to 1.
		float v = Float.parseFloat(volume);
		player.setVolume(v, v);
	}
}
