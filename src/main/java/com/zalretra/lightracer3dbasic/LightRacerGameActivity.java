/*
 * Runs one race full-screen. It reads the mode, difficulty, lives, CPU player and map extras from
 * the launching intent, configures the game thread owned by LightRacerView, and starts that thread
 * on a background thread once the renderer reports ready. Solo and speed-trial games start from
 * onStart, either directly or after the how-to-play dialog. Network games start only after
 * onResume binds to MultiplayerService and the connection callback fetches the game configuration
 * and opens a client or host link. Key and touch presses reach the game thread as InputObjects
 * taken from a fixed-size pool, and game-over or match-over reports open the next screen and
 * finish the activity.
 */
package com.zalretra.lightracer3dbasic;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.zalretra.lightracer3dbasic.multiplayer.IMultiplayerService;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerCallbackAdapter;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerGameConfiguration;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerService;
import com.zalretra.lightracer3dbasic.multiplayer.RTClientCallback;
import com.zalretra.lightracer3dbasic.multiplayer.RTHostCallback;
import com.zalretra.lightracer3dbasic.multiplayer.RealtimeNetworkClient;
import com.zalretra.lightracer3dbasic.multiplayer.RealtimeNetworkHost;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Its GameOverListener method only drops the view and thread references, so lifecycle methods that
 * null-check them skip those objects afterwards.
 */
public class LightRacerGameActivity extends Activity implements GameOverListener{
	
	private static final String TAG = "LightRacerGameActivity";
	
	/**
	 * Values compared against the "Mode" intent extra; a missing extra is treated as MODE_SOLO.
	 */
	public static final String MODE_SOLO = "Solo";
	public static final String MODE_SPEED_TRIAL = "TimeTrial";
	public static final String MODE_NET_HOST = "NetHost";
	public static final String MODE_NET_CLIENT = "NetClient";
	
	public static final String DIFFICULTY_EASY = "Easy";
	public static final String DIFFICULTY_MEDIUM = "Medium";
	public static final String DIFFICULTY_HARD = "Hard";
	
	/**
	 * The extras are also read elsewhere by literal strings equal to these keys, so a key change
	 * must be made in both places.
	 */
	public static final String INTENT_EXTRA_KEY_MODE = "Mode";
	public static final String INTENT_EXTRA_KEY_DIFFICULTY = "Difficulty";
	public static final String INTENT_EXTRA_KEY_INF_LIVES = "InfLives";
	public static final String INTENT_EXTRA_KEY_CPU_PLAYERS = "CpuPlayers";
	public static final String INTENT_EXTRA_KEY_MAP = "Map";
	
	/**
	 * Taken from the view in onStart; every setter in startGame must run before the thread is
	 * started.
	 */
	private LightRacerGameThread lightRacerThread;
	private boolean soundEnabled = true;
	/**
	 * Stays 1 in solo modes; network modes overwrite it with the number the service assigns to
	 * this device.
	 */
	private int playerNumber = 1;
	
    private LightRacerView gameView;
    private String mode;

    private static final int MENU_RESUME = 1;
    private static final int MENU_SETTINGS = 2;
    
	/**
	 * Bounded pool of reusable input objects; each one is constructed with a reference to the
	 * pool, and take() blocks the UI thread while the pool is empty.
	 */
	private ArrayBlockingQueue<InputObject> inputObjectPool;
	
	private RealtimeNetworkHost netHost;
	private RealtimeNetworkClient netClient;
	
	/**
	 * Set just before opening settings so that onPause, which runs as the settings screen covers
	 * this one, leaves the music playing; onResume clears it.
	 */
	private boolean continueMusic = false;
	
	private IMultiplayerService mpService;
	/**
	 * Guards the configuration fetch in onServiceConnected so it runs once per connection;
	 * unbind() and onServiceDisconnected reset it.
	 */
	private boolean bound = false;
	private ServiceConnection serviceConnection;
	private MultiplayerCallbackAdapter callback;
	
	/**
	 * Null in solo modes; matchOver opens the results screen only when it is set.
	 */
	private MultiplayerGameConfiguration mpGameConfig;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		// With no extra the mode falls back to solo, and every later mode comparison depends on
		// this field being non-null.
		mode = getIntent().getStringExtra("Mode");
		if (mode == null) {
			mode = MODE_SOLO;
		}
		int lrMode = LightRacerConstants.MODE_SOLO;
	    // lrMode is read from the raw extra, not from the defaulted mode field. With no extra,
	    // lrMode stays solo, as mode falls back to solo.
	    String modeString = getIntent().getStringExtra(LightRacerGameActivity.INTENT_EXTRA_KEY_MODE);
	    if (LightRacerGameActivity.MODE_SPEED_TRIAL.equals(modeString)) {
	    	lrMode = LightRacerConstants.MODE_SPEED_TRIAL;
	    }
	    else if (LightRacerGameActivity.MODE_NET_CLIENT.equals(modeString)) {
	    	lrMode = LightRacerConstants.MODE_MULTIPLAYER_CLIENT;
	    }
	    else if (LightRacerGameActivity.MODE_NET_HOST.equals(modeString)) {
	    	lrMode = LightRacerConstants.MODE_MULTIPLAYER_HOST;
	    }

        // The view receives the numeric mode and owns the game thread that onStart later fetches.
        gameView = new LightRacerView(this, lrMode);
        setContentView(gameView);
        
        // Created once per activity instance, before any key or touch event can ask for an object.
        createInputObjectPool();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(Menu.NONE, MENU_RESUME, Menu.NONE, R.string.resume)
    		.setIcon(R.drawable.ico_resume);
    	menu.add(1, MENU_SETTINGS, 1, 
    			R.string.settings).setIcon(R.drawable.ico_settings);
    	return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Opening the menu pauses the game; only the Resume item unpauses it, so dismissing the
    	// menu any other way leaves it paused.
    	gameView.pause();
    	return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == MENU_RESUME){
			gameView.unpause();
        	return true;
		} else if(item.getItemId() == MENU_SETTINGS){
			// Keeps the music running across the pause caused by the settings screen.
			continueMusic = true;
			startActivity(
					new Intent(LightRacerGameActivity.this,
							LightRacerPreferencesActivity.class));
        	return true;    			
		}
    	return false;
    }
    
    private void createCallback() {
    	// Created afresh on each bind and registered with the service when the connection comes
    	// up.
    	callback = new MultiplayerCallbackAdapter() {

			@Override
			public void hostConnectionLost() throws RemoteException {
				super.hostConnectionLost();
			}
    		
    	};
    }
    
    private void createServiceConnection() {
    	serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className, IBinder service) {
            	mpService = IMultiplayerService.Stub.asInterface(service);
            	try {
					// A registration failure is ignored, and the configuration fetch below still
					// runs.
					mpService.registerCallback(callback);
				} catch (RemoteException e) {
				}
            	Log.d(TAG, "bound to service");
            	// Because unbind() in onPause resets this flag, every new connection after a
            	// resume repeats the fetch and the start of client or hosting.
            	if (!bound) {
            		bound = true;
                	// get game configuration, start client or hosting
                	try {
                		Log.d(TAG, "Getting game configuration from service");
						mpGameConfig = mpService.getGameConfiguration();
						playerNumber = mpService.getPlayerNumber();
						// With no configuration from the service, neither role starts and the game
						// thread is not configured.
						if (mpGameConfig != null) {
							if (MODE_NET_CLIENT.equals(mode)) {
								startClient(mpGameConfig, mpService.getHostIp());
							}
							else if (MODE_NET_HOST.equals(mode)) {
								startHosting(mpGameConfig);
							}
						}
					} catch (RemoteException e) {
						Log.e(TAG, e.getMessage(), e);
					}
            	}
            }

            public void onServiceDisconnected(ComponentName className) {
               	Log.d(TAG, "unbound");
            	bound = false;
            }
    	};
    }
    
    /**
     * startService keeps the service running independently of this binding, and BIND_AUTO_CREATE
     * creates it if needed; onServiceConnected continues the setup asynchronously.
     */
    private void bind() {
    	createCallback();
    	createServiceConnection();
    	startService(new Intent(LightRacerGameActivity.this, MultiplayerService.class));
    	bindService(new Intent(LightRacerGameActivity.this, MultiplayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * Unregisters the callback before dropping the service reference, so the service stops calling
     * into this activity.
     */
    private void unbind() {
    	if(mpService != null) {
    		try {
				mpService.unregisterCallback(callback);
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage(),e);
			}
    		mpService = null;
    	}
    	// The binding is released even when the service has not connected yet.
    	if(serviceConnection != null) {
    		unbindService(serviceConnection);
    		bound = false;
    	}
    }
    
    @Override
	protected void onStart() {
    	super.onStart();
    	// Paired with AppStatsMgr.stop in onStop.
    	AppStatsMgr.start(this);
    	
    	lightRacerThread = gameView.getThread();
    	// A thread that is already running means the activity is returning from the background, so
    	// nothing is restarted.
    	if (!lightRacerThread.getIsRunning()) {
    		// standalone game
    		if (!MODE_NET_CLIENT.equals(mode) && !MODE_NET_HOST.equals(mode)) {
		    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LightRacerGameActivity.this);
		    	// The preference defaults to true, so the how-to-play dialog appears until the
		    	// user turns it off.
		    	if (prefs.getBoolean(getString(R.string.key_pref_show_how_to_play), true)) {
		    		// The dialog's handler calls startGame() when the dialog is dismissed, so the
		    		// game does not start until then.
		    		showDialog(DIALOG_HOW_TO_PLAY);
		    	}
		    	else {
		    		startGame();
		    	}
    		}
    	}
    }

    /**
     * Connects to the host and then starts the local game at once, without waiting for
     * connected(); the callbacks only show toasts.
     */
    private void startClient(MultiplayerGameConfiguration config, String hostIp) {
		netClient = new RealtimeNetworkClient(hostIp, playerNumber);
		netClient.setCallback(new RTClientCallback() {
				
			@Override
			public void connected() {
				// runOnUiThread posts the toast to the UI thread, whichever thread invokes the
				// callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(LightRacerGameActivity.this, "Connected to host", 
								Toast.LENGTH_SHORT).show();
					}					
				});
			}
			
			@Override
			public void connectionLost() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(LightRacerGameActivity.this, "Lost connection to host", 
								Toast.LENGTH_SHORT).show();
					}					
				});
			}
		});
		Toast.makeText(LightRacerGameActivity.this, "Waiting for host connection...", Toast.LENGTH_SHORT).show();
		netClient.connect();
		startGame();

    }
    
    private void startHosting(MultiplayerGameConfiguration config) {
		// The host is given the player 2 and player 3 addresses from the service's configuration.
		netHost = new RealtimeNetworkHost(config.getP2ip(), config.getP3ip());
		netHost.setCallback(new RTHostCallback() {
					
			@Override
			public void allClientsConnected() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(LightRacerGameActivity.this, "All clients connected", 
								Toast.LENGTH_SHORT).show();
					}					
				});
			}
			
			@Override
			public void connectionLost(final int playerNumber) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(LightRacerGameActivity.this, "Lost connection to player " + playerNumber, 
								Toast.LENGTH_SHORT).show();
					}					
				});
			}
		});
		Toast.makeText(LightRacerGameActivity.this, R.string.waiting_for_client_connections, Toast.LENGTH_SHORT).show();
		netHost.beginHosting();
		// Tells the service the match has begun, then starts the local game without waiting for
		// allClientsConnected().
		if (mpService != null) {
			try {
				mpService.startGame();
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		startGame();
    }
    
    /**
     * Reached from onStart, the how-to-play dialog, startClient and startHosting. It installs the
     * game-over handler, passes the network links, player number and configuration to the thread,
     * maps the intent extras, applies preferences and finally launches the thread once the
     * renderer is ready.
     */
    private void startGame() {
    	lightRacerThread.setGameOverHandler(new GameOverHandler() {
			@Override
			public void gameOver(final int score, final int livesRemaining, final int speed,
					final boolean success) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// An unsuccessful game just closes the activity. A successful solo game
						// opens EndGameActivity with lives, score and numeric difficulty, and a
						// successful speed trial opens SubmitScoreActivity with score and speed.
						if (success) {
							if(MODE_SOLO.equals(mode)) {
						    	int diffLevel = LightRacerConstants.DIFFICULTY_EASY;
						    	String diff = getIntent().getStringExtra("Difficulty");
						    	if ("Medium".equals(diff)) {
						    		diffLevel = LightRacerConstants.DIFFICULTY_MEDIUM;
						    	}
						    	else if ("Hard".equals(diff)) {
						    		diffLevel = LightRacerConstants.DIFFICULTY_HARD;
						    	}
								Intent i = new Intent(LightRacerGameActivity.this, EndGameActivity.class);
								i.putExtra("Lives", livesRemaining);
								i.putExtra("Score", score);
								i.putExtra("Difficulty", diffLevel);
								startActivity(i);
								finish();
							} else if(MODE_SPEED_TRIAL.equals(mode)) {
								Intent i = new Intent(LightRacerGameActivity.this,
										SubmitScoreActivity.class);
								i.putExtra("EndScore", score);
								i.putExtra("EndSpeed", speed);
								startActivity(i);
								finish();
							}
						} else {
							finish();
						}
					}
				});
			}

			@Override
			public void matchOver(int p1Score, int p2Score, int p3Score) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Without a network configuration no results screen is shown, and the
						// activity only finishes.
						if(mpGameConfig != null) {
							incrementAchievementsMatchCount();
							String p1Name = mpGameConfig.getHostName();
							String p2Name = mpGameConfig.getP2Name();
							// CPU-controlled slots are labelled "CPU" whatever name the
							// configuration holds.
							if (mpGameConfig.getP2State() == MultiplayerGameConfiguration.PLAYER_STATE_CPU_EASY 
								|| mpGameConfig.getP2State() == MultiplayerGameConfiguration.PLAYER_STATE_CPU_MEDIUM
								|| mpGameConfig.getP2State() == MultiplayerGameConfiguration.PLAYER_STATE_CPU_HARD){
								p2Name = "CPU";
							}
							String p3Name = mpGameConfig.getP3Name();
							if (mpGameConfig.getP3State() == MultiplayerGameConfiguration.PLAYER_STATE_CPU_EASY 
									|| mpGameConfig.getP3State() == MultiplayerGameConfiguration.PLAYER_STATE_CPU_MEDIUM
									|| mpGameConfig.getP3State() == MultiplayerGameConfiguration.PLAYER_STATE_CPU_HARD){
								p3Name = "CPU";
							}
							Intent i = new Intent(LightRacerGameActivity.this,
									MultiplayerResultsActivity.class);
							// A slot with no name gets neither a name nor a score extra.
							if (p1Name != null) {
								i.putExtra("P1Name", p1Name);
								i.putExtra("P1Score", p1Score);
							}
							if (p2Name != null) {
								i.putExtra("P2Name", p2Name);
								i.putExtra("P2Score", p2Score);
							}
							if (p3Name != null) {
								i.putExtra("P3Name", p3Name);
								i.putExtra("P3Score", p3Score);
							}
							// Each score in turn is compared with the running top, which starts at
							// 0. An equal score sets a tie with no winner, and a higher one clears
							// the tie. For scores 5, 3, 5: p1 sets top 5 and winner 1, p2 changes
							// nothing, p3 equals 5, giving a tie and winner 0. For 3, 3, 7: p2
							// ties, then p3 clears the tie and wins. A first score of 0 also marks
							// a tie until a higher score follows.
							boolean tie = false;
							int topScore = 0;
							int winner = 0; // 1 = p1, 2 = p2, 3 = p3
							if (p1Score == topScore) {
								tie = true;
								winner = 0;
							}
							else if (p1Score > topScore) {
								topScore = p1Score;
								tie = false;
								winner = 1;
							}
							if (p2Score == topScore) {
								tie = true;
								winner = 0;
							}
							else if (p2Score > topScore) {
								topScore = p2Score;
								tie = false;
								winner = 2;
							}
							if (p3Score == topScore) {
								tie = true;
								winner = 0;
							}
							else if (p3Score > topScore) {
								topScore = p3Score;
								tie = false;
								winner = 3;
							}
							
							i.putExtra("Winner", winner);
							i.putExtra("Tie", tie);
							
							
							AchievementsCalculator achievementsCalculator = new AchievementsCalculator();
							// Achievements are judged from the winner and this device's own player
							// number.
							ArrayList<String> achievementlist = achievementsCalculator.calcNewMPMatchEndAchievements(LightRacerGameActivity.this, winner, playerNumber);
							if (achievementlist != null && achievementlist.size() > 0) {
								// Achievement lines are joined by newlines with no trailing
								// separator.
								StringBuffer buf = new StringBuffer();
								for (int j=0;j<achievementlist.size();j++) {
									buf.append(achievementlist.get(j));
									if (j < achievementlist.size()-1) {
										buf.append("\n");
									}
								}
								i.putExtra("Achievements", buf.toString());
							}
							
							startActivity(i);
						}
						finish();
					}
				});
			}
    	});
    	// Both links are passed; in solo modes both are null, and in network modes only the one
    	// for this device's role is set.
    	lightRacerThread.setNetClient(netClient);
    	lightRacerThread.setNetHost(netHost);
    	lightRacerThread.setSoundEnabled(soundEnabled);
    	lightRacerThread.setPlayerNumber(playerNumber);
    	
    	lightRacerThread.setMultiplayerGameConfiguration(mpGameConfig);

    	// An Easy or unknown difficulty maps to DIFFICULTY_EASY. The solo end-game branch repeats
    	// this same mapping.
    	int diffLevel = LightRacerConstants.DIFFICULTY_EASY;
    	String diff = getIntent().getStringExtra("Difficulty");
    	if ("Medium".equals(diff)) {
    		diffLevel = LightRacerConstants.DIFFICULTY_MEDIUM;
    	}
    	else if ("Hard".equals(diff)) {
    		diffLevel = LightRacerConstants.DIFFICULTY_HARD;
    	}
    	
    	// Same mapping as in onCreate, taken again from the raw intent extra.
    	int lrMode = LightRacerConstants.MODE_SOLO;
	    String modeString = getIntent().getStringExtra(LightRacerGameActivity.INTENT_EXTRA_KEY_MODE);
	    if (LightRacerGameActivity.MODE_SPEED_TRIAL.equals(modeString)) {
	    	lrMode = LightRacerConstants.MODE_SPEED_TRIAL;
	    }
	    else if (LightRacerGameActivity.MODE_NET_CLIENT.equals(modeString)) {
	    	lrMode = LightRacerConstants.MODE_MULTIPLAYER_CLIENT;
	    }
	    else if (LightRacerGameActivity.MODE_NET_HOST.equals(modeString)) {
	    	lrMode = LightRacerConstants.MODE_MULTIPLAYER_HOST;
	    }
    	
    	lightRacerThread.setMode(lrMode);
    	lightRacerThread.setDifficulty(diffLevel);
        // Infinite lives is signalled to the thread as -1; otherwise the thread keeps its own
        // lives setting.
        if (getIntent().getBooleanExtra("InfLives", false)) {
        	lightRacerThread.setLives(-1);
        }
        // Both extras default to -1 when absent.
        lightRacerThread.setCPUPlayers(getIntent().getIntExtra("CpuPlayers", -1));
        lightRacerThread.setMap(getIntent().getIntExtra("Map", -1));
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LightRacerGameActivity.this);
        lightRacerThread.setSoundEnabled(prefs.getBoolean(
        		getString(R.string.key_pref_sound), true));
        lightRacerThread.setVibrationEnabled(prefs.getBoolean(
        		getString(R.string.key_pref_vibration), true));
        
        lightRacerThread.setTiltLookEnabled(prefs.getBoolean(
        		getString(R.string.key_pref_tilt_look), false));
        
        // Classic mode means speed trial with infinite lives; only then do the decimator and items
        // preferences apply.
        if (isClassicMode()) {
        	Log.d(TAG, "In classic mode");
            // npcs/items prefs
        	lightRacerThread.setNPCsEnabled(prefs.getBoolean(
            		getString(R.string.key_pref_classic_mode_decimator), false));
            lightRacerThread.setItemsEnabled(prefs.getBoolean(
            		getString(R.string.key_pref_classic_mode_items), true));
        }

        // The thread is marked ready, then a helper thread polls every 100 ms until the renderer
        // is ready. If gameOver or onDestroy nulls gameView first, the loop exits and the game
        // thread is never started. Interrupts are ignored, so polling simply continues.
        if (!lightRacerThread.getIsRunning()) {
        	lightRacerThread.setState(LightRacerConstants.STATE_READY);
        	Log.d(TAG, "Waiting for Renderer Initialization");
	        new Thread() {
	        	public void run() {
	        		while (gameView!=null && !gameView.isRendererReady()) {
	        			try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
	        		}
	        		if (gameView!=null) {
	                	lightRacerThread.setRunning(true);
	                	lightRacerThread.start();
	        		}
	        	}
	        }.start();
        }
        Log.d(TAG, "Launcher started - UI thread should be available now");
    }
    
    private void incrementAchievementsMatchCount() {
    	// Kept in its own preferences file; commit writes the incremented match count before
    	// returning.
    	SharedPreferences achievementPrefs = getSharedPreferences("SPAchievements", Context.MODE_PRIVATE);
    	int mpMatchCount = achievementPrefs.getInt("MPMatchCount", 0);
    	mpMatchCount += 1;
    	SharedPreferences.Editor editor = achievementPrefs.edit();
    	editor.putInt("MPMatchCount", mpMatchCount);
    	editor.commit();
    }
    
    /**
     * Nulling these makes onPause, onResume and onDestroy skip the view and thread after the game
     * ends.
     */
    public void gameOver() {
    	gameView = null;
    	lightRacerThread = null;
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	Log.d(TAG, "onPause()");
		// release service bindings
		if (MODE_NET_CLIENT.equals(mode) || MODE_NET_HOST.equals(mode)) {
			// The service binding is dropped on every pause, and onResume binds again.
			unbind();
		}
    	
    	if (gameView != null) {
        	// The view's onPause runs first, then the game itself is paused.
        	gameView.onPause();
        	gameView.pause();
    	}
    	
		// Network links are closed on every pause; a later reconnection after resume creates new
		// ones through the service callback.
		if (netClient != null) {
			netClient.close();
		}
		if (netHost != null) {
			netHost.endHosting();
		}
		
    	if (!continueMusic) {
    		MusicManager.pause();
    	}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// gameView is used here before the null check further down.
    	gameView.onResume();
    	continueMusic = false;
    	
    	// rebind to the multiplayer service
		if (MODE_NET_CLIENT.equals(mode) || MODE_NET_HOST.equals(mode)) {
			bind();
		}

    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(LightRacerGameActivity.this);
    	if (prefs.getBoolean(
        		getString(R.string.key_pref_music), true)){
        	MusicManager.start(LightRacerGameActivity.this,
        			1, true);   			
    	}
    	
    	// Preferences are applied again because the settings screen may have changed them while
    	// this activity was paused.
    	if (lightRacerThread != null) {
            lightRacerThread.setSoundEnabled(prefs.getBoolean(
            		getString(R.string.key_pref_sound), true));
            lightRacerThread.setVibrationEnabled(prefs.getBoolean(
            		getString(R.string.key_pref_vibration), true));
            
            lightRacerThread.setTiltLookEnabled(prefs.getBoolean(
            		getString(R.string.key_pref_tilt_look), false));
            // On-screen buttons are set only here, not in startGame, so this runs on every resume.
            lightRacerThread.setScreenButtonsEnabled(prefs.getBoolean(
            		getString(R.string.key_pref_on_screen_buttons), true));
            
            if (isClassicMode()) {
                // npcs/items prefs
            	lightRacerThread.setNPCsEnabled(prefs.getBoolean(
                		getString(R.string.key_pref_classic_mode_decimator), false));
                lightRacerThread.setItemsEnabled(prefs.getBoolean(
                		getString(R.string.key_pref_classic_mode_items), true));
            }
    	}

    	if (gameView != null) {
	    	gameView.setAdvancedGraphicsEnabled(prefs.getBoolean(
	    			getString(R.string.key_pref_advanced_graphics), true));	
	    	gameView.setScreenButtonsEnabled(prefs.getBoolean(
	        		getString(R.string.key_pref_on_screen_buttons), true));
    	}
    }
    
    private void createInputObjectPool(){
		// The pool is filled to its full capacity, so take() returns immediately until that many
		// objects are in use at once.
		inputObjectPool = new ArrayBlockingQueue<InputObject>(LightRacerConstants.INPUT_QUEUE_SIZE);
		for(int i = 0; i < LightRacerConstants.INPUT_QUEUE_SIZE; ++i)
			inputObjectPool.add(new InputObject(inputObjectPool));
    }

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back pauses the game and asks for confirmation instead of closing the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if (gameView != null) {
				gameView.pause();
			}
			showDialog(DIALOG_QUIT_GAME);
			return true;
		}
		
		// D-pad keys are timestamped and queued for the game thread and reported as handled; any
		// other key returns false so the system handles it.
		if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
			|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
			|| keyCode == KeyEvent.KEYCODE_DPAD_UP){
			try {
				InputObject input = inputObjectPool.take();
				input.time = System.currentTimeMillis();
				input.useEvent(event);
				lightRacerThread.feedInput(input);
			} catch (InterruptedException e) {
			}
			return true;
		}
		
		return false;
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		boolean touched = false;
		// Only presses are forwarded; moves and releases return false.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {

			try {
				InputObject input = inputObjectPool.take();
				input.time = System.currentTimeMillis();
				input.useEvent(event);
				lightRacerThread.feedInput(input);
			} catch (InterruptedException e) {
			}
			touched = true;
			try {
				// Sleeps 16 ms on the UI thread after each forwarded press, delaying the handling
				// of the next event.
				Thread.sleep(16);
			} catch (InterruptedException e) {
			}
		}
		return touched;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	
	/**
	 * Releases the view and thread, both network links and the pooled input objects; each is
	 * nulled so nothing reuses them.
	 */
	protected void onDestroy() {
		super.onDestroy();
		
		Log.d(TAG, "onDestroy()");
		
		if (gameView != null) {
			gameView.release();
			gameView = null;
		}
		
		if (lightRacerThread != null) {
			lightRacerThread.release();
			lightRacerThread = null;
		}
		
		// After this, isClassicMode() can no longer be called, because it dereferences mode.
		mode = null;
		
		if (netClient != null) {
			netClient.release();
		}
		netClient = null;
		
		if (netHost != null) {
			netHost.release();
		}
		netHost = null;
		
		if (inputObjectPool != null) {
			inputObjectPool.clear();
		}
		inputObjectPool = null;

	}
	
    /** Dialog ids */
    private static final int DIALOG_HOW_TO_PLAY = 0;
    private static final int DIALOG_QUIT_GAME = 1;
    
    @Override
    protected Dialog onCreateDialog(int id){
    	Dialog dialog = null;
    	if (id == DIALOG_HOW_TO_PLAY) {
			HowToPlayDialog htpd = new HowToPlayDialog(this);
			// Any message from the how-to-play dialog starts the game.
			htpd.setHandler(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					startGame();
				}
			});
			dialog = htpd;
    	}
    	else if (id == DIALOG_QUIT_GAME) {
			QuitGameDialog qgd = new QuitGameDialog(this);
			qgd.setHandler(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					String result = msg.getData().getString("Result");
					// Only "Yes" stops the thread and closes the activity; any other answer leaves
					// the game paused as onKeyDown left it.
					if ("Yes".equals(result)) {
						lightRacerThread.setRunning(false);
						finish();
					}
				}
			});
			dialog = qgd;
    	}
    	return dialog;
    }
    
    private boolean isClassicMode() {
    	// Requires mode to be non-null, which holds from onCreate until onDestroy.
    	return mode.equals(MODE_SPEED_TRIAL) && getIntent().getBooleanExtra("InfLives", false);
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	// Ends the stats session started in onStart.
    	AppStatsMgr.stop(this);
    }


}
