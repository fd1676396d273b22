/*
 * Lets the player set a name and join a multiplayer game found on the network. On each resume it
 * starts and binds the multiplayer service, registers a callback and asks the service to listen
 * for hosts. Each hostFound report then adds or refreshes an entry in the adapter's list on the UI
 * thread, while a background pruner thread queues removal of hosts not seen recently. Both sides
 * lock on the current pruner Thread object, so the list is only changed while a pruner is running.
 * On pause it unregisters, unbinds and stops the pruner, and continueMusic decides whether the
 * music pauses.
 */
package com.zalretra.lightracer3dbasic;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalretra.lightracer3dbasic.multiplayer.GameHost;
import com.zalretra.lightracer3dbasic.multiplayer.HostListAdapter;
import com.zalretra.lightracer3dbasic.multiplayer.IMultiplayerService;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerCallbackAdapter;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerGameConfiguration;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerService;

import java.util.ArrayList;

public class JoinGameActivity extends Activity
{
    private static final String TAG = "JoinGameActivity";
    /**
     * A host is dropped once more than 3000 ms have passed since it was last seen. The pruner
     * checks once a second, so a host last seen at t=0 is still kept at t=3000 and removed at the
     * first check after that, for example t=4000.
     */
    private static final int HOST_LIST_PRUNE_TIME = 3000; //ms
    private static final int MENU_SETTINGS = Menu.NONE + 0;

    private SharedPreferences prefs;
    private EditText userNameText;
    private ListView hostList;
    private HostListAdapter hostListAdapter;
    private Thread hostListPrunerThread;

    /**
     * Non-null only between onServiceConnected and unbind, so each call through it is guarded by a
     * null check.
     */
    private IMultiplayerService mpService;
    /**
     * Keeps listenForHosts to one call per bind, even if the connection is delivered again.
     */
    private boolean bound = false;
    /**
     * Set by the back key and startLRActivity so that onPause leaves the music playing for the
     * next screen; onResume resets it.
     */
    private boolean continueMusic = false;

    private ServiceConnection serviceConnection;

    private MultiplayerCallbackAdapter callback;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.join_game);

        userNameText = (EditText) findViewById(R.id.username_text);
        hostList = (ListView) findViewById(R.id.games_list);
        hostListAdapter = new HostListAdapter(this, new ArrayList<GameHost>());
        hostList.setAdapter(hostListAdapter);

        TextView title = (TextView) findViewById(R.id.title);
        Typeface digital = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
        title.setTypeface(digital);

        // The name is kept in its own private preferences file, separate from the default
        // preferences that hold the music setting.
        prefs = getSharedPreferences("SPMultiplayer", MODE_PRIVATE);

        String userName = prefs.getString("MultiplayerUsername", "New Player");

        userNameText.setText(userName);

        //This filter strips newlines from the entered user name.
        InputFilter[] curFilters = userNameText.getText().getFilters();
        // The existing filters are kept and the newline filter is appended as the last slot of a
        // one-larger array.
        InputFilter[] filters = new InputFilter[curFilters.length+1];
        for (int i = 0; i < curFilters.length; i++){
            filters[i] = curFilters[i];
        }
        filters[filters.length-1] = new InputFilter()
        {
            public CharSequence filter(CharSequence source, int start,
                    int end, Spanned dest, int dstart, int dend)
            {
                // Only the inserted range start..end counts; null keeps it as it came, spans and
                // all, and a range with newlines is replaced by the same text without them.
                String text = source.subSequence(start, end).toString();
                return text.indexOf('\n') < 0 ? null : text.replaceAll("\n","");
            }
        };
        userNameText.getText().setFilters(filters);

        userNameText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s){}

            public void beforeTextChanged(CharSequence s, int start,int count, int after){}

            // Every change, including the setText above, writes the whole current name at once
            // with a synchronous commit, so the saved name always matches the field.
            public void onTextChanged(CharSequence s, int start, int before, int count){
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("MultiplayerUsername", s.toString());
                editor.commit();
            }
        });
}

    /**
     * Does nothing if the service is not connected, and a RemoteException is only logged; the
     * outcome comes back through onJoinSuccess or onError on the callback.
     */
    public void joinGame(String ip)
    {
        if (mpService != null)
        {
        	try
			{
				mpService.joinGame(ip, userNameText.getText().toString());
			}
			catch (RemoteException e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
        }
    }

    private void createCallback()
    {
        // Each callback hands its view work to runOnUiThread, because views may only be touched on
        // the UI thread.
        callback = new MultiplayerCallbackAdapter()
		{
			@Override
			public void hostFound(final String ipAddress, final int version, final String name) throws RemoteException
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// A null pruner means the screen is paused, and the report is dropped; the
						// host reappears with the next report after resume.
						if (hostListPrunerThread != null)
	        			{
		        			synchronized (hostListPrunerThread)
		        			{
			        			// If this host is already in the list, refresh it.
			        			// otherwise, add it to the list.
			        			GameHost gh = new GameHost(version, name, ipAddress, System.currentTimeMillis());

			        			ArrayList<GameHost> ghList = hostListAdapter.getList();

			        			if (ghList.contains(gh))
			        			{
			        				GameHost existingGh = ghList.get(ghList.indexOf(gh));
			        				existingGh.setName(name);
			        				existingGh.setLastSeenMs(System.currentTimeMillis());
			        			}
			        			else
			        			{
				        			Log.d(TAG, "Host Found - " + name);
				        			ghList.add(new GameHost(version, name, ipAddress, System.currentTimeMillis()));
			        			}
			        			// Setting the same adapter again makes the ListView rebuild its
			        			// rows from the changed list.
			        			hostList.setAdapter(hostListAdapter);
		        			}
	        			}
					}
				});
			}
			@Override
			public void onError(final String errorText) throws RemoteException
			{
				Log.e(TAG, "Error - " + errorText);
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
		        		Toast.makeText(JoinGameActivity.this,
		        				getString(R.string.error_label) + " " + errorText, Toast.LENGTH_SHORT).show();
					}
				});
			}
			@Override
			public void onJoinSuccess(MultiplayerGameConfiguration mpGameConfig) throws RemoteException
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(JoinGameActivity.this,
	            				R.string.successfully_joined_game, Toast.LENGTH_SHORT).show();
					}
				});
				Intent i = new Intent(JoinGameActivity.this, MultiplayerClientActivity.class);
				// startLRActivity sets continueMusic, so the music keeps playing into the client
				// screen.
				startLRActivity(i);
			}
		};
    }

    private void createServiceConnection()
    {
        serviceConnection = new ServiceConnection()
		{
	        public void onServiceConnected(ComponentName className, IBinder service)
	        {
	        	// callback is null only after onDestroy, and in that case the late connection is
	        	// released at once.
	        	if (callback != null)
	        	{
		            mpService = IMultiplayerService.Stub.asInterface(service);
		            try
		            {
		            	mpService.registerCallback(callback);
		                Log.d(TAG, "bound to service");
		                if (!bound)
		                {
		                	bound = true;
		                	mpService.listenForHosts();
		                }
		            }
		            catch (RemoteException e)
		            {
		                Log.e(TAG, e.getMessage(), e);
		            }
	        	}
	        	else
	        	{
	        		// A connection that arrives after the screen is gone is released here.
	        		unbind();
	        	}
	        }

	        public void onServiceDisconnected(ComponentName name)
	        {
	        	Log.d(TAG, "unbound");
	            bound = false;
	        }
	    };
    }

    private void bind()
    {
        createCallback();
        createServiceConnection();

        // The started service keeps running when this screen unbinds, so other screens can bind to
        // the same service instance.
        startService(new Intent(this, MultiplayerService.class));
        bindService(
        		new Intent(this, MultiplayerService.class),
            serviceConnection,
            Context.BIND_AUTO_CREATE);

    }

    private void unbind()
    {
        if (mpService != null)
        {
			try
			{
				// The callback is unregistered before the reference is dropped, so the service
				// stops reporting to this screen.
				mpService.unregisterCallback(callback);
			}
			catch (RemoteException e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
            mpService = null;
        }

        // unbindService runs for every bind made, whether or not its connection has arrived.
        if (serviceConnection != null)
        {
            unbindService(serviceConnection);
            serviceConnection = null;
            bound = false;
        }
    }

    @Override
    protected void onResume()
    {
    	super.onResume();
        // Paired with unbind and stopHostListPrunerThread in onPause, so each resume gets a new
        // connection, callback and pruner.
        bind();
        startHostListPrunerThread();
    	continueMusic = false;
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Music is on unless the user turned the preference off; the default is true.
        if (sharedPrefs.getBoolean(getString(R.string.key_pref_music), true))
        {
        	MusicManager.start(this, 0);
        }
    }
    @Override
    protected void onPause()
    {
    	super.onPause();
        unbind();
        stopHostListPrunerThread();
        if (!continueMusic)
        {
        	MusicManager.pause();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Going back keeps the music for the previous screen; the key is still passed on to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	continueMusic = true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings).setIcon(R.drawable.ico_settings);
    	return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = false;
    	int id = item.getItemId();
    	switch (id)
		{
			case MENU_SETTINGS:
			{
	    		Intent preferencesActivity = new Intent(this, LightRacerPreferencesActivity.class);
	    		startLRActivity(preferencesActivity);
	    		retVal = true;
	    		break;
			}
		}
		return retVal;
	}


    /**
     * A new pruner is created on each resume, and hostFound uses it as the lock for the host list.
     */
    private void startHostListPrunerThread()
    {
    	hostListPrunerThread = new Thread()
		{
    		@Override
    		public void run()
    		{
    			// Stops once stopHostListPrunerThread clears the field or a newer pruner takes its
    			// place; while it is the field's value, this thread is the list lock.
    			while (hostListPrunerThread == this)
    			{
    				// The pruner locks on itself, which is the same object hostFound locks on
    				// while it is the field's value.
    				synchronized(this)
    				{
		    			ArrayList<GameHost> ghList = hostListAdapter.getList();
		    			long curTime = System.currentTimeMillis();
		    			boolean listModified = false;
		    			final ArrayList<GameHost> expired = new ArrayList<GameHost>();
		    			for (int i = 0; i < ghList.size(); i++)
		    			{
		    				if (curTime - ghList.get(i).getLastSeenMs() > HOST_LIST_PRUNE_TIME)
		    				{
		    					// The host is removed on the UI thread below, which the ListView
		    					// reads the list on.
		    					expired.add(ghList.get(i));
		    					listModified = true;
		    				}
		    			}
		    			if (listModified)
		    			{
				    		// The expired hosts are collected here, but the actual removal is
				    		// posted to the UI thread.
				    		runOnUiThread(new Runnable()
				    		{
				    			public void run()
				    			{
				    				// Under the list lock as in hostFound; left as it is after onPause.
				    				if (hostListPrunerThread != null)
				    				{
				    					synchronized (hostListPrunerThread)
				    					{
				    						hostListAdapter.getList().removeAll(expired);
				    						hostList.setAdapter(hostListAdapter);
				    					}
				    				}
				    			}
				    		});
		    			}
    				}
    				try
					{
						// An interrupt only cuts the sleep short; the loop condition alone decides
						// when the thread ends.
						Thread.sleep(1000);
					}
					catch (InterruptedException e) {}        				
    			}
    		}
		};
		hostListPrunerThread.start();
    }

    private void stopHostListPrunerThread()
    {
    	// The thread is not interrupted here; it exits after its current sleep, within about a
    	// second.
    	hostListPrunerThread = null;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    }
    
	/**
	 * Every screen change from here goes through this method, so the music keeps playing.
	 */
	public void startLRActivity(Intent intent)
	{
		continueMusic = true;
		startActivity(intent);		
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
        prefs = null;
        userNameText = null;
        hostList = null;
        hostListAdapter = null;
        hostListPrunerThread = null;
        mpService = null;
        callback = null;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Paired with AppStatsMgr.stop in onStop, so the calls stay balanced over the visible part
		// of the lifecycle.
		AppStatsMgr.start(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		AppStatsMgr.stop(this);
	}
}
