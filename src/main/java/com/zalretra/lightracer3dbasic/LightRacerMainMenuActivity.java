/*
 * Runs the game's main menu screen: on start it shows either a timed splash animation with a sound
 * or the menu directly, then wires the menu buttons to the other screens and dialogs. It binds to
 * the multiplayer service on every resume and unbinds on every pause; if the service reports this
 * device as player 1, it opens the host screen. Music keeps playing across screen changes through
 * the continueMusic flag. startLRActivity sets it, onPause reads it, and onResume and Back clear
 * it. The static splashShown and silentShown flags outlive a single activity instance, so the
 * splash and the silent-mode toast appear once per process until they are reset.
 */
package com.zalretra.lightracer3dbasic;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretra.lightracer3dbasic.multiplayer.IMultiplayerService;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerService;
import com.google.ads.GoogleAdView;

public class LightRacerMainMenuActivity extends Activity {    
    private static final String TAG = "LightRacerMainMenuActivity";
    
    private static final int MENU_SETTINGS = 0;
    
    private static final int DIALOG_MULTIPLAYER = 0;
    private static final int DIALOG_STATISTICS = 1;
    private static final int DIALOG_OTHER_GAMES = 2;
    
    public static final String INTENT_KEY_ACTION = "Intent Key Action";
    public static final String INTENT_ACTION_MP_HOST = "MP Host";
    
    /**
     * Static, so it survives the activity being recreated within the same process; the Back key
     * resets it so the next launch shows the splash again.
     */
    private static boolean splashShown = false;
    /**
     * Static like splashShown; onDestroy clears it, so the silent-mode toast can appear again for
     * a new instance.
     */
    private static boolean silentShown = false;
    
    private boolean bound = false;
    private ServiceConnection serviceConnection;
    private IMultiplayerService mpService;
    
    private SharedPreferences prefs;
    
    /**
     * True while this activity is handing off to one of its own screens, so onPause leaves the
     * music running.
     */
    private boolean continueMusic = false;
    /**
     * Set in onDestroy so a service connection that arrives after destruction is unbound instead
     * of used.
     */
    private boolean isDestroyed = false;
    private boolean isPaused = false;
    
    @Override
    protected Dialog onCreateDialog(int id) {
        // Stays null for DIALOG_MULTIPLAYER and any unknown id, since only the statistics and
        // other-games dialogs are built here.
        Dialog dialog = null;
        
        if (id == DIALOG_STATISTICS) {
            StatisticsDialog sd = new StatisticsDialog(this);
            sd.setHandler(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // The statistics dialog reports the user's choice as a "Result" string; any
                    // value other than the two handled here does nothing.
                    String result = msg.getData().getString("Result");
                    
                    if (result.equals("Achievements")) {
                        startLRActivity(new Intent(LightRacerMainMenuActivity.this, AchievementsActivity.class));
                    } else if (result.equals("Leaderboard")) {
                        startLRActivity(new Intent(LightRacerMainMenuActivity.this, LeaderboardsActivity.class));
                    }
                }
            });
            
            dialog = sd;
        } else if (id == DIALOG_OTHER_GAMES) {
            dialog = new OtherGamesDialog(this);
        }
        
        return dialog;
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		isDestroyed = false;
    }
    
    private void showSplash() {
    	setContentView(R.layout.splash);
    	
    	ImageView image = (ImageView)findViewById(R.id.splash_image);

    	Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
    	// Timeline: fade in from 0 to 1000 ms, hold, then fade out from 3000 to 4000 ms, which
    	// matches the 4000 ms sleep in onStart.
    	fadeIn.setDuration(1000);

    	Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
    	fadeOut.setDuration(1000);
    	fadeOut.setStartOffset(3000);
    	
    	fadeIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// The sound starts only once the image is fully visible, one second in.
				playSplashSound();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationStart(Animation animation) {
				
			}
    	});

    	// true makes both fades share one interpolator; the start offset keeps them sequential
    	// rather than overlapping.
    	AnimationSet set = new AnimationSet(true);
    	set.addAnimation(fadeIn);
    	set.addAnimation(fadeOut);

    	image.startAnimation(set);    	
    }
    
    private void playSplashSound() {
        // The sound plays only when the sound preference is on (default true) and the ringer is in
        // normal mode, so silent or vibrate mode suppresses it.
        if (prefs.getBoolean(getString(R.string.key_pref_sound), true)) {
        	AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        	
    		if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
    			final MediaPlayer player = MediaPlayer.create(LightRacerMainMenuActivity.this, R.raw.battery_powered_splash);
			
    			if (player != null) {
    				player.setLooping(false);
				
    				player.start();
    				// The player is released when it finishes, so each splash creates and frees
    				// its own MediaPlayer.
    				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    					@Override
    					public void onCompletion(MediaPlayer mp) {
    						player.release();
    					}
				
    				});
				
    				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
    					@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
    						mp.release();
    						// Returning true marks the error as handled, which stops MediaPlayer
    						// from also calling the completion listener and releasing the player a
    						// second time.
    						return true;
    					}
    				});
    			} else {
    				Log.e(TAG, "player was not created successfully");
    			}
    		}	    		
    	}    	
    }
    
    private void showMenu(boolean doFadeIn) {
        // Rebuilds the whole menu layout each time, so the listeners, fonts and ad below are set
        // again on every call.
        setContentView(R.layout.main_menu);
        
        Button playSoloButton = (Button)findViewById(R.id.play_solo_button);
        
        playSoloButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLRActivity(new Intent(LightRacerMainMenuActivity.this, PlaySoloActivity.class));
            }
        });
        
        Button multiplayerButton = (Button)findViewById(R.id.multiplayer_button);
        
        multiplayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// This build only shows a notice about the full version instead of opening
            	// multiplayer.
            	LiteUtil.showLiteDialog(LightRacerMainMenuActivity.this, R.string.multiplayer_available_in_full_version);
            }
        });
        
        Button statisticsButton = (Button)findViewById(R.id.statistics_button);
        
        statisticsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_STATISTICS);
            }
        });
        
        Button settingsButton = (Button)findViewById(R.id.settings_button);
        
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLRActivity(new Intent(LightRacerMainMenuActivity.this, LightRacerPreferencesActivity.class));
            }
        });
        
        Button moreGamesButton = (Button)findViewById(R.id.more_games_button);
        
        moreGamesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(DIALOG_OTHER_GAMES);
            }
        });
        
        TextView basicText = (TextView)findViewById(R.id.basic_text);
        
        Typeface digital = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
        playSoloButton.setTypeface(digital);
        multiplayerButton.setTypeface(digital);
        statisticsButton.setTypeface(digital);
        settingsButton.setTypeface(digital);
        moreGamesButton.setTypeface(digital);
        basicText.setTypeface(digital);
        
        // prefs is checked for null because onDestroy clears it; music is on unless the preference
        // says otherwise.
        if (prefs != null && prefs.getBoolean(getString(R.string.key_pref_music), true)) {
        	MusicManager.start(LightRacerMainMenuActivity.this, 0);
        }
        
        if (doFadeIn) {
        	View mainMenuLayout = findViewById(R.id.main_menu_layout);
        	
        	Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        	fadeIn.setDuration(1000);
        	
        	mainMenuLayout.startAnimation(fadeIn);
        }
        
        // The toast shows at most once until onDestroy resets silentShown, and only if the ringer
        // is not in normal mode.
        if (!silentShown) {
        	AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        	
        	if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
        		Toast.makeText(this, R.string.sound_disabled, Toast.LENGTH_LONG).show();
        		silentShown = true;
        	}
        }
        
    	AdConfigurator.configureAd((GoogleAdView)findViewById(R.id.ad));
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        isPaused = true;
        
        // Every pause drops the service connection; onResume makes a new one.
        unbind();
        
        // Music pauses only when the user left for something other than a screen opened through
        // startLRActivity.
        if (!continueMusic) {
        	MusicManager.pause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppStatsMgr.start(this);
        
        // Splash disabled: show the menu at once and mark the splash as shown so a later change of
        // the preference does not show it mid-session.
        if (!prefs.getBoolean(getString(R.string.key_pref_show_splash_screen), true)) {
            this.showMenu(false);
            
            splashShown = true;
        } else {
	        if (!splashShown) {
	        	showSplash();
	        	
		        splashShown = true;
		        
		        // Wait for the splash animation to finish, then show the menu
		        new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(4000);
						} catch (InterruptedException e) {
							// Don't care
						}
						
						// If the user left during the splash, the menu is not built. The next
						// onStart sees splashShown and shows the menu without the fade, and it is
						// then not built again here.
						if (!isPaused) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The menu is built only if the splash layout is still on
									// screen; if onStart already replaced it, building it again
									// would reset the menu.
									if (findViewById(R.id.splash_image) != null) {
										showMenu(true);
									}
								}
							});
						}
					}
		        }).start();
	        } else {
	        	// The splash was already shown in this process, so the menu appears directly
	        	// without a fade.
	        	this.showMenu(false);
	        }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        isPaused = false;
        
        // bind runs after isPaused is cleared, pairing with unbind in onPause.
        bind();
        
        // Cleared so that a later pause that is not caused by startLRActivity pauses the music.
        continueMusic = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        silentShown = false;
        mpService = null;
        prefs = null;
        isDestroyed = true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// Leaving with Back pauses the music in onPause and makes the next start show the
    		// splash again.
    		continueMusic = false;
    		splashShown = false;
    	}
    	
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(0, MENU_SETTINGS, 0, R.string.settings);
        
        item.setIcon(R.drawable.ico_settings);
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        
        int id = item.getItemId();
        
        if (id == MENU_SETTINGS) {
            startLRActivity(new Intent(this, LightRacerPreferencesActivity.class));
            
            result = true;
        }
        
        return result;
    }
    
    private void createServiceConnection() {
        // Each call replaces the previous connection object; unbind must use the same object that
        // bindService received.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
            	if (!isDestroyed) {
            		mpService = IMultiplayerService.Stub.asInterface(service);
            		
            		Log.d(TAG, "bound to service");
                
            		
            		// bound keeps the host check to a single run per connection, even if the
            		// system reconnects.
            		if (!bound) {
            			bound = true;
            			
            			try {
            				int playerNumber = mpService.getPlayerNumber();
            				
            				// Player number 1 means this device already has a hosted game, so the
            				// host screen opens right away.
            				if (playerNumber == 1) {
            					// Looks like we're host...
            					startLRActivity(new Intent(LightRacerMainMenuActivity.this, HostGameActivity.class));
            				}
            			} catch (RemoteException e) {
                            Log.e(TAG, e.getMessage(), e);
            			}
            		}
            	} else {
            		// A connection that arrives after onDestroy is released at once rather than
            		// kept.
            		unbind();
            	}
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d(TAG, "unbound");
                bound = false;
            }            
        };
    }
    
    private void bind() {
        createServiceConnection();
        
        // Starting the service as well as binding keeps it alive after unbind, beyond this
        // activity's binding.
        startService(new Intent(this, MultiplayerService.class));
        
        this.bindService(new Intent(this, MultiplayerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    private void unbind() {
        mpService = null;
        
        // unbindService is called for every bind(), connected yet or not. The connection object
        // is dropped because bind() makes a new one.
        if (serviceConnection != null) {
            this.unbindService(serviceConnection);
            
            serviceConnection = null;
            bound = false;
        }
    }
    
    public void startLRActivity(Intent intent) {
    	// Marks the next pause as an in-app handoff so the music keeps playing into the new
    	// screen.
    	continueMusic = true;
    	
    	startActivity(intent);
    }
    
    private void startGame(String difficulty, boolean speedTrials, int cpuPlayers, boolean infLives) {
        Intent i = new Intent(this, LightRacerGameActivity.class);
        
        // Time trial adds CpuPlayers only when it is 0 or more, so -1 leaves the extra out, and
        // adds InfLives; solo mode sends neither.
        if (speedTrials) {
            i.putExtra("Mode", "TimeTrial");
            
            if (cpuPlayers > -1) {
                i.putExtra("CpuPlayers", cpuPlayers);
            }
            
            i.putExtra("InfLives", infLives);
        } else {
            i.putExtra("Mode", "Solo");
        }
        
        i.putExtra("Difficulty", difficulty);
        
        // The music is paused directly here; because startLRActivity is not used, continueMusic
        // stays false and onPause pauses it again.
        MusicManager.pause();
        
        startActivity(i);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with AppStatsMgr.start in onStart.
        AppStatsMgr.stop(this);
    }
      
	
}
