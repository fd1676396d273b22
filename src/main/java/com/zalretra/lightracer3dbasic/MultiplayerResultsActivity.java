/*
 * Shows the outcome of a multiplayer match from intent extras and, while in the foreground, stays
 * bound to the multiplayer service so the next game can start from this screen. onCreate reads the
 * scores, names, winner number, tie flag and achievements text, then fills the score, winner and
 * achievements views. onResume calls bind, which creates a fresh connection and callback and then
 * starts and binds the service; onPause calls unbind, which unregisters the callback and releases
 * the binding. When the service reports gameStarting, the callback opens the game activity as a
 * network client and finishes this screen.
 */
package com.zalretra.lightracer3dbasic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalretra.lightracer3dbasic.multiplayer.IMultiplayerService;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerCallbackAdapter;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerService;

/**
 * This Activity presents the results of a multiplayer match
 *
 */
public class MultiplayerResultsActivity extends Activity {
	
	/**
	 * Score extras. A missing value reads as -1, which hides that player's line in the score text.
	 */
	public static final String INTENT_EXTRA_KEY_P1_SCORE = "P1Score";
	public static final String INTENT_EXTRA_KEY_P2_SCORE = "P2Score";
	public static final String INTENT_EXTRA_KEY_P3_SCORE = "P3Score";
	public static final String INTENT_EXTRA_KEY_P1_NAME = "P1Name";
	public static final String INTENT_EXTRA_KEY_P2_NAME = "P2Name";
	public static final String INTENT_EXTRA_KEY_P3_NAME = "P3Name";
	/**
	 * Player number 1 to 3. Any other value, including the default 0, leaves the winner text unset
	 * unless the tie flag is true.
	 */
	public static final String INTENT_EXTRA_KEY_WINNING_PLAYER_NUMBER = "Winner";
	public static final String INTENT_EXTRA_KEY_TIE = "Tie";
	public static final String INTENT_EXTRA_ACHIEVEMENTS = "Achievements";
	
	private static final String TAG = "MultiplayerResultsActivity";
	
	private IMultiplayerService mpService;
	private MultiplayerCallbackAdapter callback;
	private ServiceConnection serviceConnection;
	
	private boolean bound = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multiplayer_results);
		Intent i = getIntent();
		// -1 marks an absent player. For example, a two-player match that sends only P1Score 5 and
		// P2Score 3 gets two lines and no third.
		int p1Score = i.getIntExtra(INTENT_EXTRA_KEY_P1_SCORE, -1);
		int p2Score = i.getIntExtra(INTENT_EXTRA_KEY_P2_SCORE, -1);
		int p3Score = i.getIntExtra(INTENT_EXTRA_KEY_P3_SCORE, -1);
		String p1Name = i.getStringExtra(INTENT_EXTRA_KEY_P1_NAME);
		String p2Name = i.getStringExtra(INTENT_EXTRA_KEY_P2_NAME);
		String p3Name = i.getStringExtra(INTENT_EXTRA_KEY_P3_NAME);
		int winner = i.getIntExtra(INTENT_EXTRA_KEY_WINNING_PLAYER_NUMBER, 0);
		boolean tie = i.getBooleanExtra(INTENT_EXTRA_KEY_TIE, false);
		String newAchievements = i.getStringExtra(INTENT_EXTRA_ACHIEVEMENTS);
		
		TextView title = (TextView) findViewById(R.id.title);
		
		Button returnToMenuButton = (Button) findViewById(R.id.back_to_menu_button);
		returnToMenuButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
		
		TextView scoresText = (TextView) findViewById(R.id.scores_text);
		StringBuffer buf = new StringBuffer();
		if (p1Score > -1) {
			buf.append(getString(R.string.player_1_score_label)).append(" ").append(p1Score);
		}
		if (p2Score > -1) {
			// The newline goes before each later line, so there is no trailing newline. If player
			// 1's score is missing, the text starts with a newline.
			buf.append("\n").append(getString(R.string.player_2_score_label)).append(" ").append(p2Score);
		}
		if (p3Score > -1) {
			buf.append("\n").append(getString(R.string.player_3_score_label)).append(" ").append(p3Score);
		}
		scoresText.setText(buf);
		
		TextView winnerText = (TextView) findViewById(R.id.winner_text);
		if (tie) {
			winnerText.setText(getString(R.string.the_match_resulted_in_a_tie));
		} else if (winner == 1) {
			// String.valueOf turns a missing name into the text "null" rather than throwing.
			winnerText.setText(new StringBuilder(String.valueOf(p1Name)).append(" ").append(getString(R.string.won_the_match)));
		} else if (winner == 2) {
			winnerText.setText(new StringBuilder(String.valueOf(p2Name)).append(" ").append(getString(R.string.won_the_match)));
		} else if (winner == 3) {
			winnerText.setText(new StringBuilder(String.valueOf(p3Name)).append(" ").append(getString(R.string.won_the_match)));

		}
		TextView achievementsText = (TextView) findViewById(R.id.achievements_text);
		// The achievements label and list are set only when the extra is present; otherwise the
		// view keeps its layout text.
		if (newAchievements != null) {
			achievementsText.setText(new StringBuilder().append(getText(R.string.achievements_label)).append("\n").append(newAchievements));
		}
		
		Typeface digital = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
		returnToMenuButton.setTypeface(digital);
		title.setTypeface(digital);

	}
	
	private void createServiceConnection() {
		serviceConnection = new ServiceConnection() {
			
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "unbound");
				bound = false;
			}
			
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				// Registers only when a callback exists. Otherwise the binding is released at
				// once, since nothing would receive the service's events.
				if (callback != null) {
					mpService = IMultiplayerService.Stub.asInterface(service);
					try {
						// Registration runs as soon as the binder arrives, so the callback is only
						// live between onServiceConnected and the unbind in onPause.
						mpService.registerCallback(callback);
					} catch (RemoteException e) {
						// registration failure is ignored
					}
					// bound is set even when registration threw; unbind releases the service
					// binding either way.
					bound = true;
				} else {
					unbind();
				}
			}
		};
	}
	
	private void createCallback() {
		// Only gameStarting is overridden here.
		callback = new MultiplayerCallbackAdapter() {
			
			@Override
			public void gameStarting() throws RemoteException {
				Intent i = new Intent(MultiplayerResultsActivity.this, LightRacerGameActivity.class);
				i.putExtra("Mode", "NetClient");
				// Starts the game in NetClient mode, then finishes so that leaving the game does
				// not return to these results.
				startActivity(i);
				finish();
			}
		};
	}
	
	private void bind() {
		// A new connection and callback are created on every bind because unbind nulls the
		// connection on each pause.
		createServiceConnection();
		createCallback();
		// startService comes before bindService so the service stays started after onPause
		// unbinds, rather than living only as long as this binding.
		startService(new Intent(MultiplayerResultsActivity.this, MultiplayerService.class));
		bindService(new Intent(MultiplayerResultsActivity.this, MultiplayerService.class), serviceConnection, 
				Context.BIND_AUTO_CREATE);
	}
	
	private void unbind() {
		// Unregisters while the service reference is still valid, then drops it. A RemoteException
		// is only logged, so the binding below is still released.
		if (mpService != null) {
			try {
				mpService.unregisterCallback(callback);
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			mpService = null;
		}
		// The null check turns a second call into a no-op. This happens, for example, when
		// onServiceConnected's else branch unbinds and onPause later calls unbind again.
		if (serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
			bound = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// bind in onResume and unbind in onPause keep the service binding and callback active only
		// while this screen is in the foreground.
		bind();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unbind();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mpService = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Stats tracking is paired with onStart and onStop, separately from the service binding
		// done in onResume and onPause.
		AppStatsMgr.start(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppStatsMgr.stop(this);
	}
}
