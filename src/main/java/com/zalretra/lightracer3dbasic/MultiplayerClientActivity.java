/*
 * Lobby screen for a client that has joined a host. It binds to MultiplayerService in onResume and
 * unbinds in onPause. While bound, a registered callback shows the host's game configuration,
 * closes the screen when the host is lost, and starts LightRacerGameActivity in "NetClient" mode
 * when the game begins. The continueMusic flag decides whether leaving the screen pauses the
 * music.
 */
package com.zalretra.lightracer3dbasic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalretra.lightracer3dbasic.multiplayer.IMultiplayerService;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerCallbackAdapter;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerGameConfiguration;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerService;

public class MultiplayerClientActivity extends Activity {
	private static final String TAG = "MultiplayerClientActivity";
	
	private TextView hostNameText;
	private TextView levelText;
	private TextView speedText;
	private TextView roundsText;
	private TextView p2Text;
	private TextView p3Text;
	private CharSequence[] levelsArray;
	private CharSequence[] speedsArray;
	private CharSequence[] roundsArray;
	private CharSequence[] playerStatesArray;
	private IMultiplayerService mpService;
	private boolean bound = false;
	private ServiceConnection serviceConnection;
	private MultiplayerCallbackAdapter callback;
	/**
	 * Set to true before leaving through cancel, back, host loss or an empty configuration, so
	 * onPause leaves the music playing; onResume sets it back to false.
	 */
	private boolean continueMusic = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mp_client);
		
		hostNameText = (TextView)findViewById(R.id.hostname_text);
		levelText = (TextView)findViewById(R.id.level_text);
		speedText = (TextView)findViewById(R.id.speed_text);
		roundsText = (TextView)findViewById(R.id.rounds_text);
		p2Text = (TextView)findViewById(R.id.player_2_text);
		p3Text = (TextView)findViewById(R.id.player_3_text);
		Button cancelButton = (Button)findViewById(R.id.cancel_button);
		// Does nothing until the service is bound. If disconnect throws, the error is logged and
		// the screen stays open.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mpService != null) {
					try {
						mpService.disconnect();
						continueMusic = true;
						finish();
					} catch (RemoteException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
		});
		TextView title = (TextView)findViewById(R.id.title);
		Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
		cancelButton.setTypeface(tf);
		title.setTypeface(tf);
		
		levelsArray = getResources().getTextArray(R.array.levels);
		speedsArray = getResources().getTextArray(R.array.speeds);
		roundsArray = getResources().getTextArray(R.array.rounds);
		playerStatesArray = getResources().getTextArray(R.array.player_options);
	}
	
	
	/**
	 * The service calls these methods off the main thread, so view changes and finish are posted
	 * with runOnUiThread. gameStarting starts the game activity directly. A new adapter is made on
	 * every bind, so unbind removes the same one that was registered.
	 */
	private void createCallback() {
		 callback = new MultiplayerCallbackAdapter() {
			 @Override
			public void gameConfigurationUpdated(
					final MultiplayerGameConfiguration mpGameConfig)
					throws RemoteException {
				// Update the visual status
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateViewsWithConfiguration(mpGameConfig);
					}
				});
			} 
			 
			@Override
			public void hostConnectionLost() throws RemoteException {
				runOnUiThread(new Runnable() { 
					@Override
					public void run() {
						continueMusic = true;
						finish();
					}
				});
			}
			
			@Override
			public void gameStarting() throws RemoteException {
				Intent i = new Intent(MultiplayerClientActivity.this, LightRacerGameActivity.class);
				i.putExtra("Mode", "NetClient");
				MultiplayerClientActivity.this.startActivity(i);
			}
		 };
	}
	
	/**
	 * onServiceConnected unbinds at once when callback is null, which onDestroy causes. The bound
	 * flag makes the configuration fetch happen once per binding. A null configuration closes the
	 * screen. Views are filled directly here because ServiceConnection callbacks arrive on the
	 * main thread.
	 */
	private void createServiceConnection() {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "unbound");
				bound = false;
			}
			
			@Override
			public void onServiceConnected(ComponentName className, 
					IBinder service) {
				if (callback != null) {
					mpService = IMultiplayerService.Stub.asInterface(service);
					try {
						// A failed registration is ignored; the views are still filled from the
						// fetch below.
						mpService.registerCallback(callback);
					} catch (RemoteException e) {
						// Do nothing
					}
					
					Log.d(TAG, "bound to service");
					if (!bound) {
						bound = true;
						try {
							Log.d(TAG, "Getting game configuration from service");
							MultiplayerGameConfiguration c = 
									mpService.getGameConfiguration();
							
							if (c != null) {
								updateViewsWithConfiguration(c);
							} else {
								continueMusic = true;
								finish();
							}
						} catch (RemoteException e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				} else {
					unbind();
				}
			}
		};
	}
	
	/**
	 * startService comes before bindService, so the service keeps running after unbind in onPause
	 * and is still there when the screen resumes or the game activity starts.
	 */
	private void bind() {
		createCallback();
		createServiceConnection();
		
		startService(new Intent(this, MultiplayerService.class));
		bindService(new Intent(this, 
				MultiplayerService.class), 
				serviceConnection, BIND_AUTO_CREATE);
	}
	
	/**
	 * The callback is unregistered before unbinding. bound is reset so the next connection fetches
	 * the configuration again.
	 */
	private void unbind() {
		if (mpService != null) {
			try {
				mpService.unregisterCallback(callback);
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			mpService = null;
		}
		
		if (serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
			bound = false;
		}		
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		bind();
		continueMusic = false;
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_pref_music), true)) { 
			MusicManager.start(this, 0);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		unbind();
		
		if (!continueMusic) {
			MusicManager.pause();
		}
	}
	
	/**
	 * The level, round and speed values index the resource arrays directly. A player state equal
	 * to the options length, one past the last option, shows that player's name. Example: with 3
	 * options, state 3 shows the name and state 1 shows option 1.
	 */
	private void updateViewsWithConfiguration(MultiplayerGameConfiguration mpGameConfig) {
		hostNameText.setText(mpGameConfig.getHostName());
		levelText.setText(levelsArray[mpGameConfig.getLevel()]);
		roundsText.setText(roundsArray[mpGameConfig.getRounds()]);
		speedText.setText(speedsArray[mpGameConfig.getSpeed()]);
		if (mpGameConfig.getP2State() == playerStatesArray.length) {
			p2Text.setText(mpGameConfig.getP2Name());
		} else {
			p2Text.setText(playerStatesArray[mpGameConfig.getP2State()]);
		}
		if (mpGameConfig.getP3State() == playerStatesArray.length) {
			p3Text.setText(mpGameConfig.getP3Name());
		} else {
			p3Text.setText(playerStatesArray[mpGameConfig.getP3State()]);
		}	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back disconnects from the host and keeps the music, but the event is not consumed, so
		// the default handling still runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			continueMusic = true;
			if (mpService != null) {
				try {
					mpService.disconnect();
				} catch (RemoteException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy() {
		// Clears references to views, arrays, the service and the callback; with callback null, a
		// late service connection unbinds at once.
		super.onDestroy();
		
		hostNameText = null;
		levelText = null;
		speedText = null;
		roundsText = null;
		p2Text = null;
		p3Text = null;
		levelsArray = null;
		speedsArray = null;
		roundsArray = null;
		playerStatesArray = null;
		mpService = null;
		callback = null;	
		bound = false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// AppStatsMgr.start and stop are paired with onStart and onStop.
		AppStatsMgr.start(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		AppStatsMgr.stop(this);
	}	
}
