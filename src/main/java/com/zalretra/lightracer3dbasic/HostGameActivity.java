/*
 * Lets the host set up a networked game and keeps the screen and a bound multiplayer service in
 * step in both directions. Changes to the name field or any spinner are saved to preferences and
 * sent to the service as a full configuration. Configurations pushed by the service come back
 * through a callback and are written into the views while outgoing updates are suppressed. Each
 * onResume binds with a new callback and connection, and each onPause unregisters and unbinds. The
 * continueMusic flag decides whether onPause pauses the music, and it is set only on paths that
 * leave for another screen of the app.
 */
package com.zalretra.lightracer3dbasic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalretra.lightracer3dbasic.multiplayer.IMultiplayerService;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerCallbackAdapter;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerClientInfo;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerGameConfiguration;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerService;

public class HostGameActivity extends Activity
{
	private static final String TAG = "HostGameActivity";
	
	/**
	 * Menu.NONE is 0, so the settings item is matched by an item id of 0.
	 */
	private static final int MENU_SETTINGS = Menu.NONE;
	
	/**
	 * Preference store "SPMultiplayer", which holds the host's name, level, speed and rounds; it
	 * is assigned only near the end of onCreate.
	 */
	private SharedPreferences prefs;
	private EditText userNameText;
	private Spinner levelSpinner;
	private Spinner speedSpinner;
	private Spinner roundsSpinner;
	private Spinner p2Spinner;
	private Spinner p3Spinner;
	private ArrayAdapter<CharSequence> p2Adapter;
	private ArrayAdapter<CharSequence> p3Adapter;
	/**
	 * Addresses of the two client slots as last reported by the service; a non-null value in
	 * either one enables the start button.
	 */
	private String p2ip;
	private String p3ip;
	private Button startButton;
	/**
	 * Set on the first connection after a bind, so the first configuration sync runs once per
	 * bind.
	 */
	private boolean bound = false;
	private ServiceConnection serviceConnection; 
	private MultiplayerCallbackAdapter callback;
	private IMultiplayerService mpService;
	/**
	 * True while service data is being written into the views, so fireConfigurationChanged does
	 * not send that same data back.
	 */
	private boolean isUpdatingFromService = false;
	/**
	 * When true, onPause leaves the music playing; onResume sets it back to false.
	 */
	private boolean continueMusic = false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// With no service the key is still consumed and the activity stays open; otherwise it
			// finishes only if endHosting succeeds.
			continueMusic = true;
			
			if (mpService != null)
			{
				try {
					mpService.endHosting();
					finish();
				} catch (RemoteException e) {
					Log.e(TAG, e.getMessage(), e);
				}
			} // service != null
			
			ret = true;
		} // keyCode == KEYCODE_BACK
		
		return ret;
	} // onKeyDown

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.host_game);
		
		userNameText = (EditText) findViewById(R.id.username_text);
		levelSpinner = (Spinner) findViewById(R.id.level_spinner);
		speedSpinner = (Spinner) findViewById(R.id.speed_spinner);
		roundsSpinner = (Spinner) findViewById(R.id.rounds_spinner);
		p2Spinner = (Spinner) findViewById(R.id.player_2_spinner);
		p3Spinner = (Spinner) findViewById(R.id.player_3_spinner);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.levels, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		levelSpinner.setAdapter(adapter);
		
		adapter = ArrayAdapter.createFromResource(this, R.array.speeds, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		speedSpinner.setAdapter(adapter);
		
		adapter = ArrayAdapter.createFromResource(this, R.array.rounds, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		roundsSpinner.setAdapter(adapter);
		
		// Both player slots start with only the default options; a client name is added later,
		// when the service reports one.
		p2Adapter = createPlayerAdapter(0,null);
		p2Spinner.setAdapter(p2Adapter);

		p3Adapter = createPlayerAdapter(0,null);
		p3Spinner.setAdapter(p3Adapter);
		
		startButton = (Button) findViewById(R.id.start_button);
		startButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The game screen reads the "Mode" extra to start as the network host.
				Intent i = new Intent(HostGameActivity.this, LightRacerGameActivity.class);
				i.putExtra("Mode", "NetHost");
				startActivity(i);
			}});
		// Stays disabled until updateViewsWithConfiguration sees a client address.
		startButton.setEnabled(false);

		Button cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (mpService != null)
				{
					try {
						mpService.endHosting();
						// Music is kept playing only if endHosting succeeds and the activity
						// actually finishes.
						continueMusic = true;
						finish();
					} catch (RemoteException e) {
						Log.e(TAG, e.getMessage(), e);
					}
				} // service != null
			}});

		levelSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
				// save settings
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("MultiplayerHostLevel", pos);
				editor.commit();
				// The spinner position itself is what gets stored and sent, so the order of
				// R.array.levels decides what each stored number means.
				fireConfigurationChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				SharedPreferences.Editor editor = prefs.edit();
				// Stores the same default that onCreate reads back, so a cleared selection
				// restores cleanly.
				editor.putInt("MultiplayerHostLevel", 0);
				editor.commit();
				fireConfigurationChanged();
			}});
		
		speedSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
				// save settings
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("MultiplayerHostSpeed", pos);
				editor.commit();
				fireConfigurationChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("MultiplayerHostSpeed", 0);
				editor.commit();
				fireConfigurationChanged();
			}});

		roundsSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
				// save settings
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("MultiplayerHostRounds", pos);
				editor.commit();
				fireConfigurationChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				SharedPreferences.Editor editor = prefs.edit();
				// Rounds use 1 as the default rather than 0, matching the default read in
				// onCreate.
				editor.putInt("MultiplayerHostRounds", 1);
				editor.commit();
				fireConfigurationChanged();
			}});
		
		p2Spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The player slots are not saved to preferences; their state goes only to the
				// service.
				fireConfigurationChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				fireConfigurationChanged();
			}
			});

		p3Spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				fireConfigurationChanged();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				fireConfigurationChanged();
			}
			});

        TextView title = (TextView) findViewById(R.id.title);
        Typeface digital = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
        startButton.setTypeface(digital);
        cancelButton.setTypeface(digital);
        title.setTypeface(digital);

		// The spinner listeners above read prefs only when they fire, which is after this
		// assignment.
		prefs = getSharedPreferences("SPMultiplayer", MODE_PRIVATE);
		String userName = prefs.getString("MultiplayerUsername", "New Player");
		int level = prefs.getInt("MultiplayerHostLevel", 0);
		int speed = prefs.getInt("MultiplayerHostSpeed", 0);
		int rounds = prefs.getInt("MultiplayerHostRounds", 1);

		userNameText.setText(userName);
		levelSpinner.setSelection(level);
		speedSpinner.setSelection(speed);
		roundsSpinner.setSelection(rounds);
		
		// The existing filters are copied into a longer array so the newline filter is added after
		// them instead of replacing them.
		InputFilter[] curFilters = userNameText.getText().getFilters();
		InputFilter[] filters = new InputFilter[curFilters.length+1];
		for (int i=0; i<curFilters.length; ++i)
		{
			filters[i] = curFilters[i];
		}
		filters[filters.length-1] = new InputFilter(){
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) 
			{
				// Only the inserted range start..end counts; null keeps it as it came, spans and
				// all, and a range with newlines is replaced by the same text without them.
				String text = source.subSequence(start, end).toString();
				return text.indexOf('\n') < 0 ? null : text.replaceAll("\n", "");
			}};
		userNameText.getText().setFilters(filters);
		
		userNameText.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit, including setText from the service; the
				// isUpdatingFromService flag stops that case from being sent back.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("MultiplayerUsername", s.toString());
				editor.commit();
				fireConfigurationChanged();
			}});
	} // onCreate()
	
	private void fireConfigurationChanged()
	{
		// With no service bound, a change is only saved locally; the service receives the views'
		// state at the next connection, when it has no configuration yet.
		if (!isUpdatingFromService && mpService != null)
		{
			MultiplayerGameConfiguration config = getConfigurationFromViews();
			try{
				mpService.updateGameConfiguration(config);
			}catch(RemoteException e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
		}
	} // fireConfigurationChanged()
	
	private MultiplayerGameConfiguration getConfigurationFromViews()
	{
		// Level, rounds and speed are sent as raw spinner positions, the same numbers saved in
		// preferences.
		MultiplayerGameConfiguration config = new MultiplayerGameConfiguration();
		config.setHostName(userNameText.getText().toString());
		config.setLevel(levelSpinner.getSelectedItemPosition());
		config.setRounds(roundsSpinner.getSelectedItemPosition());
		config.setSpeed(speedSpinner.getSelectedItemPosition());
		// The selected position is used as the player state, so the order of
		// R.array.player_options must match the PLAYER_STATE_ constants.
		int p2state = p2Spinner.getSelectedItemPosition();
		config.setP2State(p2state);
		if (p2state == MultiplayerGameConfiguration.PLAYER_STATE_CLIENT)
		{
			config.setP2ip(p2ip);
			// In the client state the adapter holds the appended name at the index equal to the
			// state, so getItem(p2state) returns the client's name and not a default option.
			config.setP2Name(p2Adapter.getItem(p2state).toString());
		}
		else
		{
			// Address and name are cleared for any other state, so the service never keeps a stale
			// client for this slot.
			config.setP2ip(null);
			config.setP2Name(null);
		}
		
		int p3state = p3Spinner.getSelectedItemPosition();
		config.setP3State(p3state);
		if (p3state == MultiplayerGameConfiguration.PLAYER_STATE_CLIENT)
		{
			config.setP3ip(p3ip);
			config.setP3Name(p3Adapter.getItem(p3state).toString());
		}
		else
		{
			config.setP3ip(null);
			config.setP3Name(null);
		}
		
		return config;
	} // getConfigurationFromViews()
	
	private void updateViewsWithConfiguration(MultiplayerGameConfiguration config)
	{
		// The flag is raised before any view is changed; the name watcher fires inside setText,
		// and its update must not be sent back.
		isUpdatingFromService = true;
		
		if (config != null)
		{
			userNameText.setText(config.getHostName());
			levelSpinner.setSelection(config.getLevel());
			roundsSpinner.setSelection(config.getRounds());
			speedSpinner.setSelection(config.getSpeed());
	
			// A new adapter is built each time, so the client's name appears as an extra option
			// only while the slot is in the client state.
			p2Adapter = createPlayerAdapter(config.getP2State(), config.getP2Name());
			p2Spinner.setAdapter(p2Adapter);
			p2Spinner.setSelection(config.getP2State());
			p2ip = config.getP2ip();
	
			p3Adapter = createPlayerAdapter(config.getP3State(), config.getP3Name());
			p3Spinner.setAdapter(p3Adapter);
			p3Spinner.setSelection(config.getP3State());
			p3ip = config.getP3ip();
		} // config != null
		
		// When config is null the addresses keep their earlier values, so the button keeps the
		// state those values give.
		if (p2ip == null && p3ip == null)
		{
			startButton.setEnabled(false);
		}
		else
		{
			startButton.setEnabled(true);
		}
		
		isUpdatingFromService = false;		
	} // updateViewsWithConfiguration()
	
	private void createCallback()
	{
		callback = new MultiplayerCallbackAdapter() {
			
			@Override
			public void gameConfigurationUpdated(
					final MultiplayerGameConfiguration mpGameConfig)
					throws RemoteException {
				// The service calls back on a binder thread, and views may only be touched on the
				// UI thread, so the update is posted there.
				HostGameActivity.this.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						updateViewsWithConfiguration(mpGameConfig);
					}
				});
			} // gameConfigurationUpdated()
			
			@Override
			public void clientConnected(MultiplayerClientInfo clientInfo)
					throws RemoteException {}
			
			@Override
			public void clientConnectionLost(MultiplayerClientInfo clientInfo)
					throws RemoteException {}
		}; // new MultiplayerCallbackAdapter()
	} // createCallback()
	
	private void createServiceConnection() {
	    serviceConnection = new ServiceConnection() {

	        // Called when the connection with the service is established
	        public void onServiceConnected(ComponentName className, IBinder service) {
	        	// A null callback means bind() did not prepare this connection, so the connection
	        	// is released instead of used.
	        	if (callback != null)
	        	{
		        	mpService = IMultiplayerService.Stub.asInterface(service);
		        	try {
		        		// The callback is registered on every connection, while the initial sync
		        		// below runs only on the first one after a bind.
		        		mpService.registerCallback(callback);
		        	}
		        	catch(RemoteException e)
		        	{
		        	}
	        		Log.d(TAG, "bound to service");
	        		if (!bound)
	        		{
	        			bound = true;
	        			
		        		try {
		        			Log.d(TAG, "Getting game configuration from service");
							MultiplayerGameConfiguration config = mpService.getGameConfiguration();
							
							// The service has no configuration yet, so the values in the views
							// become the starting configuration.
							if (config == null)
							{
								Log.d(TAG, "gameconfig is null");
								
								// No config exists yet - fire a config update 
								// using the current values of the views
								fireConfigurationChanged();
							}
							else
							{
								Log.d(TAG, "game config exists - updating views");
								updateViewsWithConfiguration(config);
							}
						} catch (RemoteException e) {
							Log.e(TAG, e.getMessage(), e);
						}
					
							
		        	} // !bound
	        	}
	        	else
	        	{
	        		
	        		unbind();
	        	}
	        } // onServiceConnected()

	        // Called when the connection with the service disconnects unexpectedly
	        public void onServiceDisconnected(ComponentName className) {
	        	Log.d(TAG, "unbound");
	        	// Clearing bound lets the next connection repeat the initial configuration sync.
	        	bound = false;
	        }
	    };
	} // createServiceConnection()

	private void bind()
	{
		createCallback();
		createServiceConnection();
		
		// Starting the service as well as binding it keeps it running after this activity unbinds,
		// so hosting survives onPause.
		startService(new Intent(this, MultiplayerService.class));
		// BIND_AUTO_CREATE creates the service if needed; mpService is set only once
		// onServiceConnected runs.
		bindService(new Intent(this, MultiplayerService.class), serviceConnection, BIND_AUTO_CREATE);
		
		
	} // bind()
	
	/**
	 * Unregisters first, while mpService is still set, and then unbinds whatever bind was made,
	 * whether or not its connection has arrived.
	 */
	private void unbind()
	{
		if (mpService != null)
		{
			try {
				mpService.unregisterCallback(callback);
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			mpService = null;
		}
		if (serviceConnection != null)
		{
			unbindService(serviceConnection);
			serviceConnection = null;
			bound = false;
		}
		Log.d(TAG, "unbind() finished");
	} // unbind()

	@Override
	protected void onResume() {
		super.onResume();

		// Called on every resume, paired with unbind in onPause, so at most one connection and one
		// callback are active.
		bind();

		continueMusic = false;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// Music is on unless the preference has been turned off, since the default is true.
		if(sharedPref.getBoolean(getString(R.string.key_pref_music), true))
		{
			MusicManager.start(this, 0);
		}
	} // onResume()
	
	@Override
	protected void onPause() {
		super.onPause();

		unbind();
		// Leaving through back, cancel or settings sets continueMusic first, so the music keeps
		// playing across those screens.
		if (!continueMusic)
		{
			MusicManager.pause();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// References are cleared here after onPause has already unbound from the service.
		prefs = null;
		userNameText = null;
		levelSpinner = null;
		speedSpinner = null;
		roundsSpinner = null;
		p2Spinner = null; 
		p3Spinner = null; 
		p2Adapter = null;
		p3Adapter = null;
		p2ip = null;
		p3ip = null;
		startButton = null;
		mpService = null;
		callback = null;
		
	}// onDestroy()

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_SETTINGS, 0, R.string.settings).setIcon(R.drawable.ico_settings);
		
		return true;
	} // onCreateOptionsMenu()

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		if (item.getItemId() == MENU_SETTINGS)
		{
			// Goes through startLRActivity so the pause that follows keeps the music playing.
			startLRActivity(new Intent(HostGameActivity.this, LightRacerPreferencesActivity.class));
			ret = true;
		}
		
		return ret;
	} // onOptionsItemSelected()

	private ArrayAdapter<CharSequence> createPlayerAdapter(int playerState, String playerName)
	{
		String[] defaultArray = getResources().getStringArray(R.array.player_options);
		String[] array;
		// Only a network player state gets the extra entry, so it lands at index 5 only if
		// player_options has exactly 5 entries.
		if (playerState != MultiplayerGameConfiguration.PLAYER_STATE_CLIENT) // a network player's name is appended as an extra option
		{
			array = defaultArray;
		}
		else
		{
			array = new String[defaultArray.length+1];
			System.arraycopy(defaultArray, 0, array, 0, defaultArray.length);
			array[array.length-1] = playerName;
		}
		
		// The adapter is built straight from the array, so a spinner position equals an index into
		// that array.
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, array);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		return adapter;
	} // createPlayerAdapter()
	
	public void startLRActivity(Intent intent)
	{
		// Must be set before startActivity, because the new screen pauses this one.
		continueMusic = true;
		startActivity(intent);
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the stop call in onStop, so each visible period gets one start and one stop.
        AppStatsMgr.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppStatsMgr.stop(this);
    }
}
