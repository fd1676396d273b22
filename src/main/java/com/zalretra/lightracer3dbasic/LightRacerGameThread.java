package com.zalretra.lightracer3dbasic;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.KeyEvent;

import com.zalretra.lightracer3dbasic.items.InvincibilityItem;
import com.zalretra.lightracer3dbasic.items.LightRacerItem;
import com.zalretra.lightracer3dbasic.items.SpeedBoostItem;
import com.zalretra.lightracer3dbasic.items.TrailDropItem;
import com.zalretra.lightracer3dbasic.maps.MapObject;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerGameConfiguration;
import com.zalretra.lightracer3dbasic.multiplayer.RealtimeNetworkClient;
import com.zalretra.lightracer3dbasic.multiplayer.RealtimeNetworkHost;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Core game thread. Processes input and performs all world updates.
 */
public class LightRacerGameThread extends Thread implements SensorEventListener
{
	private final static String TAG = "LightRacerGameThread";
	public static final boolean SHOW_AI_DEBUG = false;
	
	public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
	public static final Bitmap.Config FAST_BITMAP_CONFIG = Bitmap.Config.RGB_565;
	
	private static final boolean SHOW_FPS = false;
	
	private boolean isRunning;
	private boolean isSurfaceCreated;
	private GameResources gameResources;
	private LightRacerWorld world;
	private Context context;
	private LevelBuilder levelBuilder;
	private HumanInputSource humanInput;
	private GameOverHandler gameOverHandler;
    private boolean soundEnabled = false;
    private boolean tiltLookEnabled = false;
    private boolean screenButtonsEnabled = true;
    private boolean npcEnabled = true;
    private boolean itemsEnabled = true;
    
    private RealtimeNetworkHost netHost;
    private RealtimeNetworkClient netClient;
    
    private int countDown = 0;
	private int mode = LightRacerConstants.MODE_SOLO;
    private int difficulty = LightRacerConstants.DIFFICULTY_EASY;
    private int lives = 3;
    private int cpuPlayers = -1;
    private int map = -1;
    private int lastRoundEndingScore = 0;
    private int itemSpawnTimeLeft;
    private int decimatorEntryTimeLeft;
    private boolean isShowingLivesRemaining = false;
    private boolean isContinue = false;
    private int lastGameState = -1;
    private int playerNumber = 1;
    private ActionSequence actionSequence;
    
    private MultiplayerGameConfiguration mpGameConfig;
    private AchievementsCalculator achievementCalculator = new AchievementsCalculator();
    private SensorManager sensorMgr;
    
    private int surfaceWidth;
    private int surfaceHeight;
    
    
    private long lastUpdate;
    private int fps;
    private int updateSampleTime;
    private int updateSamplesCollected;
    
    
    private int lastTilt = 0;
    private int lastPerspective = 1;
    private int lastTurnDir = -1;
    private long lastTurnMs = 0;

    /** Inputs from the UI thread are fed in to this queue, then processed inside the tick loop. */
    private ArrayBlockingQueue<InputObject> inputQueue = new ArrayBlockingQueue<InputObject>(LightRacerConstants.INPUT_QUEUE_SIZE);
    private Object inputQueueMutex = new Object();
    private Object tickMutex = new Object();
    private boolean pauseAfterTick = false;
    
	public LightRacerGameThread(Context context, GameResources resources)
	{
		Log.d(TAG,"New Instance");
		
		this.context = context;
		this.gameResources = resources;
		world = new LightRacerWorld();
		humanInput = new HumanInputSource();
		levelBuilder = new LevelBuilder(humanInput, resources);
	}
	
	public LightRacerWorld getWorld(){
		return world;
	}

	/** Sets a network host for multiplayer games */
	public void setNetHost(RealtimeNetworkHost host){
		netHost = host;
	}
	
	/** Sets a network client for multiplayer games */
	public void setNetClient(RealtimeNetworkClient client){
		netClient = client;
		humanInput.setRealtimeNetworkClient(client);
	}
	
	/** Sets a configuration for multiplayer games */
	public void setMultiplayerGameConfiguration(MultiplayerGameConfiguration gc){
		mpGameConfig = gc;
		
		// set the number of rounds in the match for MP games
		if(gc != null){
			if(gc.getRounds() == MultiplayerGameConfiguration.ROUNDS_3){
				world.levels = 3;
			}else if(gc.getRounds() == MultiplayerGameConfiguration.ROUNDS_5){
				world.levels = 5;
			}else if(gc.getRounds() == MultiplayerGameConfiguration.ROUNDS_7){
				world.levels = 7;
			}
		}
	}
	
	/** Sets the state indicating that the surface is created */
	public void setSurfaceCreated(boolean value){
		isSurfaceCreated = value;
	}
	
	/** Sets the game mode (0 solo, 1 speed trial, 2 multiplayer host, 3 multiplayer client) */
	public void setMode(int value){
		mode = value;
	}
	
	/** When in a multiplayer game, sets the player number for the player on this device. */
	public void setPlayerNumber(int value){
		playerNumber = value;
	}
	
	/** Sets the game difficulty. */
	public void setDifficulty(int value){
		difficulty = value;
	}
	
	/** Sets the number of player lives allowed for a solo game */
	public void setLives(int value){
		lives = value;
	}
	
	/** Sets the number of AI players for a Speed Trial game */
	public void setCPUPlayers(int value){
		cpuPlayers = value;
	}
	
	/** Sets the type of map for a Speed Trial game. */
	public void setMap(int value){
		map = value;
	}
	
	/** Sets whether NPCs (the Decimator) should be active or not */
	public void setNPCsEnabled(boolean enabled){
		synchronized (tickMutex) {
			Log.d(TAG,"NPCs enabled = " + enabled);
			npcEnabled = enabled;
			
			// The decimator is released and cleared under tickMutex, so a running tick never sees
			// it half-released.
			if(enabled == false && world != null && world.decimator != null){
				world.decimator.release();
				world.decimator = null;
			}
		}
	}
	
	/**
	 * Sets whether items should be spawned and collected in the game.
	 */
	public void setItemsEnabled(boolean enabled){
		synchronized (tickMutex) {
			Log.d(TAG,"items enabled = " + enabled);
			itemsEnabled = enabled;
			
			if(enabled == false && world != null && world.items != null){
				for(int i = 0; i < world.items.length; i++){
					world.items[i].release();
				}
				world.items = null;
			}
		}
	}
	
	/** Sets whether screen button overlays (for up/down camera repositioning) are enabled or not */
	public void setScreenButtonsEnabled(boolean b){
		screenButtonsEnabled = b;
	}
	
	/** Sets whether camera look (using tilt of device) is enabled. */
	public void setTiltLookEnabled(boolean enabled){
	
		// The listener is registered only when tilt look goes from off to on, and unregistered
		// only when it goes from on to off. Repeating the same setting does nothing.
		if(enabled == false && tiltLookEnabled == true){
	
			if(sensorMgr != null){
				sensorMgr.unregisterListener(this);
			}
			
			sensorMgr = null;
			tiltLookEnabled = false;
			
		}else if(enabled == true && tiltLookEnabled == false){
			
			sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			Sensor accel = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			
			try{
				sensorMgr.registerListener(this, accel, SensorManager.SENSOR_DELAY_GAME);
			}catch(UnsupportedOperationException e){
				Log.i(TAG, "Accelerometer is not available on this device.");
			}
			
			tiltLookEnabled = true;
		}
	}
	
	/** Restarts player sounds while the race is running */
	private void restartSounds(){
		Player[] players = world.players;
		
		if(players != null && world.gameState == LightRacerConstants.STATE_RUNNING){
			for(int i = 0; i < players.length; i++){
				players[i].restartSound();
			}
		}
	}
	
	/** Clears the world and builds a new level for the current mode */
	public void initNewGame(){
		world.blackOut = true;
		world.clear();
		humanInput.playerAttached = null;
		itemSpawnTimeLeft = 0;
		decimatorEntryTimeLeft = 0;
		
		if(soundEnabled){
			gameResources.soundManager.stopLoopingSounds();
		}
		
		System.gc();
		
		if(netClient != null){
			netClient.clearCache();
		}
		
		Log.d(TAG,"Initializing New Game");
		
		if(mode == LightRacerConstants.MODE_SOLO){
			levelBuilder.buildSoloLevel(difficulty, world);
			// buildSoloLevel is expected to attach the human player to humanInput, and thisPlayer
			// is read back from there. The score carries over from the previous round.
			world.thisPlayer = humanInput.playerAttached; // this player is always the human
			world.thisPlayer.score = lastRoundEndingScore;
		}else if(mode == LightRacerConstants.MODE_SPEED_TRIAL){
			levelBuilder.buildSpeedTrialLevel(difficulty, world, cpuPlayers, map);
			world.thisPlayer = humanInput.playerAttached; // this player is always the human
			world.thisPlayer.score = lastRoundEndingScore;
		}else if(mode == LightRacerConstants.MODE_MULTIPLAYER_HOST){
			levelBuilder.buildMultiplayerLevel(mpGameConfig, world, netHost.getInputSource(2), netHost.getInputSource(3));
			world.thisPlayer = humanInput.playerAttached; // this is player1
		}
		
		// A multiplayer client builds nothing here and keeps its existing items and timers.
		if(mode != LightRacerConstants.MODE_MULTIPLAYER_CLIENT){
			world.items = new LightRacerItem[0];
			decimatorEntryTimeLeft = LightRacerConstants.DECIMATOR_MIN_ENTRY_TIME + LightRacerWorld.RNG.nextInt(3500);
		}
		
		humanInput.reset();
		
		if(netHost != null){
			PlayerInputSource in2 = netHost.getInputSource(2);
			
			if(in2 != null){
				in2.reset();
			}
			
			PlayerInputSource in3 = netHost.getInputSource(3);
			
			if(in3 != null){
				in3.reset();
			}
		}
		
		Log.d(TAG, "New Game Initialized");
	}
	
	/** Note: this call is synchronized to ensure it is not invoked during a tick */
	public void setSurfaceSize(int width, int height){
		synchronized (tickMutex) {
			surfaceWidth = width;
			surfaceHeight = height;
		}
	}

	public void setRunning(boolean b){
		isRunning = b;
	}
	
	public boolean getIsRunning(){
		return isRunning;
	}
	
	public boolean getIsPaused(){
		return world.isPaused;
	}
	
	public void unpause(){
		
		if(soundEnabled){
			restartSounds();
		}
		
		pauseAfterTick = false;
		world.isPaused = false;
	}
	
	public void pause(){
		pauseAfterTick = true;

	}
	
	private void doPause(){
		if(gameResources != null){
			gameResources.soundManager.stopLoopingSounds();
		}
		
		if(world != null){
			world.isPaused = true;
			
			if(world.players != null){
				for(int i = 0; i < world.players.length; i++){
					world.players[i].motorSoundStreamId = -1;
				}
			}
		}
	}
	
	/**
	 * Feeds a new raw input into the input queue. Inputs are processed and returned to their pool inside the tick loop.
	 */
	public void feedInput(InputObject in){
	
		synchronized (inputQueueMutex) {
			try{
				inputQueue.put(in);
			}catch(InterruptedException e){
				Log.e(TAG,e.getMessage(), e);
			}
		}
	}
	
	
	private void processInput(){
		
		synchronized (inputQueueMutex) {
			
			ArrayBlockingQueue<InputObject> in = inputQueue;
			
			while(in.isEmpty() == false){
				try{
					InputObject curInput = in.take();
					
					if(curInput.eventType == 1){ // key event
						processKeyEvent(curInput);
					}else if(curInput.eventType == 2){ // motion event
						processMotionEvent(curInput);
					}
					
					curInput.returnToPool();
					
				}catch(InterruptedException err){
					Log.e(TAG,err.getMessage(), err);
				}
			}
		}
	}
	
	private void processKeyEvent(InputObject in){
		
		if(in.action == 1){
			
			int keyCode = in.keyCode;

			if(keyCode == KeyEvent.KEYCODE_DPAD_UP){
				handlePerspectiveUp();
			}else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
				handlePerspectiveDown();
			}
			
			if(isRunning == true && world.isPaused == false){
				
				if(world.gameState == LightRacerConstants.STATE_RUNNING){
					
					if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT){
						
						// ignore a repeated left turn within 60ms
						if(lastTurnDir != 0 || (in.time - lastTurnMs) >= 60){
							handleInputLeft();
						}
						
						lastTurnDir = 0;
						lastTurnMs = in.time;
						
					}else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
						
						// ignore a repeated right turn within 60ms
						if(lastTurnDir != 1 || (in.time - lastTurnMs) >= 60){
							handleInputRight();
						}
						
						lastTurnDir = 1;
						lastTurnMs = in.time;
						
					}
				}
			}else if(world.isPaused == true){
				
				if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_DPAD_UP || 
						keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || 
						keyCode == KeyEvent.KEYCODE_DPAD_RIGHT){
					
					unpause();
					
				}
			}
		}
	}
	
	private void handlePerspectiveUp(){
		// In the level result state the camera cannot go up to perspective 0, so the first person
		// view is not used while the result is shown.
		if((world.gameState != LightRacerConstants.STATE_LEVEL_RESULT && world.perspective > 0) || 
		   (world.gameState == LightRacerConstants.STATE_LEVEL_RESULT && world.perspective > 1)){
			world.perspective--;
			lastPerspective = world.perspective;
		}
		
	}
	
	private void handlePerspectiveDown(){
		if(world.perspective < 3){
			world.perspective++;
			lastPerspective = world.perspective;
		}
	}
	
	/**
	 * Turning left maps NORTH to WEST, WEST to SOUTH, SOUTH to EAST, and anything else to NORTH.
	 * Turning right uses the mirror order.
	 */
	private void handleInputLeft(){
		int dir = world.thisPlayer.curDirection;
		
		if(dir == LightRacerConstants.NORTH){
			humanInput.setNextDirection(LightRacerConstants.WEST);
		}else if(dir == LightRacerConstants.WEST){
			humanInput.setNextDirection(LightRacerConstants.SOUTH);
		}else if(dir == LightRacerConstants.SOUTH){
			humanInput.setNextDirection(LightRacerConstants.EAST);
		}else{
			humanInput.setNextDirection(LightRacerConstants.NORTH);
		}
	}
	
	private void handleInputRight(){
		int dir = world.thisPlayer.curDirection;
		
		if(dir == LightRacerConstants.NORTH){
			humanInput.setNextDirection(LightRacerConstants.EAST);
		}else if(dir == LightRacerConstants.EAST){
			humanInput.setNextDirection(LightRacerConstants.SOUTH);
		}else if(dir == LightRacerConstants.SOUTH){
			humanInput.setNextDirection(LightRacerConstants.WEST);
		}else{
			humanInput.setNextDirection(LightRacerConstants.NORTH);
		}
	}
	
	public void processMotionEvent(InputObject in){
		if(isRunning == true && world.isPaused == false){

			if(in.action == 3){

				int x = in.x;
				int w = surfaceWidth;

				boolean cameraButton = false;

				if(screenButtonsEnabled){
					// scale the touch to a 480x320 layout; the camera buttons are on the right edge
					int nx = (int)(((float)in.x) * (LightRacerConstants.UI_WIDTH / (float)w));
					int ny = (int)(((float)in.y) * (LightRacerConstants.UI_HEIGHT / (float)surfaceHeight));

					boolean buttonXRange = (nx >= 430 && nx <= 480);

					if(buttonXRange){
						if(ny >= 220 && ny <= 270){
							handlePerspectiveUp();
							world.upPressed = true;
							cameraButton = true;
						}else if(ny >= 270 && ny <= 320){
							handlePerspectiveDown();
							world.downPressed = true;
							cameraButton = true;
						}
					}
				}

				if(!cameraButton && world.gameState == LightRacerConstants.STATE_RUNNING){

					// Outside the camera buttons, a touch on the left half of the surface turns
					// left and one on the right half turns right, measured in raw surface pixels.
					if(x < (w/2)){
						handleInputLeft();
					}else{
						handleInputRight();
					}
				}
			}else{
				Log.d(TAG,"*** MotionEvent's action is not down!! ***");
			}
		}else{
			// When the game is stopped or paused, any touch unpauses it.
			if(world.isPaused == true){
				unpause();
			}
		}
	}
	
	public void setState(byte newState){
		// State changes are ignored on a multiplayer client. The null check matters because
		// release() sets tickMutex to null.
		if(tickMutex != null && mode != LightRacerConstants.MODE_MULTIPLAYER_CLIENT){
			synchronized (tickMutex) { // ensure it's not called mid-tick
				world.gameState = newState;
			}
		}
	}
	
	public void setText(String txt){
		world.text = txt;
	}

	/**
	 * Updates the game world according to the current game state. Returns true if full preconditions for updating are met and the update was executed.
	 */
	private boolean update(){

		if(world.isPaused == false){

			long startTime = System.nanoTime()/1000000L;
			LightRacerWorld l = world;

			boolean netClient = (this.netClient != null);
			boolean netHost = (this.netHost != null);

			// On a client, updateWorld returns true when it brought in objects that are not yet
			// initialized. In that case this tick only initializes them, and the player, map,
			// collision and NPC updates wait for the next tick.
			if(netClient){ // world state comes from the host
				if(this.netClient.updateWorld(l)){
					initializeNetObjects();
				}else{
					updatePlayers();
					updateMapObjects();
					updatePlayerCollisions();
					updateNPCs();
				}

				updateItems();
				updateState();

				// A client has no players until the host's first world state arrives, and until
				// then the update is reported as not executed.
				if(l.players == null){
					return false;
				}

				return true;

			}else{
				l.curTickMs = startTime;
				// tickDelta is in milliseconds and drives every timer in this class. For example,
				// with lastTickMs = 1000 and curTickMs = 1016, the delta is 16 and each countdown
				// drops by 16.
				l.tickDelta = l.curTickMs - l.lastTickMs; // this gives number of milliseconds since last tick

				updatePlayers();
				updateMapObjects();
				updatePlayerCollisions();
				updateItems();
				updateNPCs();
				updateState();

				// The host sends the world to clients only after all local updates, so they
				// receive the finished state of this tick.
				if(netHost){
					this.netHost.updateClients(l);
				}

				// lastTickMs is advanced only on the host or in local play, because clients never
				// compute tickDelta themselves.
				l.lastTickMs = l.curTickMs;

				checkFPS();

				return true;
			}
		}else{
			return false;
		}
	}
	
	/**
	 * Initializes the players, items, map objects and decimator received from the host that are not initialized yet.
	 */
	private void initializeNetObjects(){
		LightRacerWorld l = world;
		
		// initialize players
		Player[] players = l.players;
		
		if(players != null){
			int numPlayers = players.length;
			
			for(int i = 0; i < numPlayers; i++){
				Player p = players[i];
				
				if(p.isInitialized == false){
					Log.d(TAG,"Initializing player " + p.number);
					
					if(p.number == playerNumber){
						p.initialize(humanInput, gameResources);
						world.thisPlayer = p;
					}else{
						p.initialize(null, gameResources);
					}
				}
				
				p.updateSound(l); 
			}
		}
		
		// initialize any items created
		LightRacerItem[] items = l.items;
		
		if(items != null){
			int n = items.length;
			
			for(int  i = 0; i < n; i++){
				LightRacerItem item = items[i];
				
				if(item.isInitialized == false){
					Log.d(TAG,"Initializing item id=" + item.id);
					item.initialize(gameResources);
				}
			}
		}
		
		// initialize map objects
		MapObject[] mapObjects = l.mapObjects;
		
		if(mapObjects != null){
			int n = mapObjects.length;
			
			for(int  i = 0; i < n; i++){
				MapObject mapObject = mapObjects[i];
				
				if(mapObject.isInitialized == false){
					Log.d(TAG,"Initializing map object id=" + mapObject.id);
					mapObject.initialize(gameResources, l);
				}
			}
		}
		
		// initialize decimator if it just now was created
		Decimator decimator = l.decimator;

		if(decimator != null && decimator.isInitialized == false){
			Log.d(TAG,"Initializing decimator");
			decimator.initialize(l, gameResources);
		}
	}
	
	/**
	 * Updates NPC's AI.
	 */
	private void updateNPCs(){
		Decimator decimator = world.decimator;

		// check for entry of the Decimator
		if(world.gameState == LightRacerConstants.STATE_RUNNING && mode != LightRacerConstants.MODE_MULTIPLAYER_CLIENT && npcEnabled){
			LightRacerWorld l = world;

			if(decimator == null){

				// The Decimator entry timer starts at 4 to 7.5 seconds when a level is built. Once
				// it is zero or less it is rearmed to 1 to 4 seconds, so a Decimator that died
				// comes back after a new delay.
				if(decimatorEntryTimeLeft > 0){

					decimatorEntryTimeLeft -= l.tickDelta;

					if(decimatorEntryTimeLeft < 1){
						world.decimator = new Decimator(l, gameResources); 
					}
				}else{
					decimatorEntryTimeLeft = LightRacerConstants.DECIMATOR_MIN_RE_ENTRY_TIME + LightRacerWorld.RNG.nextInt(3000);
				}
			}
		}

		// Here the decimator is the one read before the entry check, so one created this tick gets
		// its first update on the next tick.
		if(decimator != null){
			if(decimator.isAlive == false){
				decimator.release();
				world.decimator = null;
			}else{
				decimator.update(world);
			}
		}		
	}
	
	/**
	 * Updates any map objects in the world.
	 */
	private void updateMapObjects(){
		LightRacerWorld l = world;
		MapObject[] mapObjects = l.mapObjects;

		if(mapObjects != null){
			int n = mapObjects.length;

			for(int i = 0; i < n; i++){
				mapObjects[i].update(l);
			}
		}
	}
	
	/**
	 * Updates the state of the state machine that controls game flow.
	 */
	private void updateState(){
		int state = world.gameState;
		
		// lastGameState makes every state's entry logic run exactly once, on the first tick after
		// the state changes. Each transition also resets the transition timer.
		boolean transChange = (state != lastGameState);
		lastGameState = state;

		if(transChange){
			Log.d(TAG, "GameState changed to " + state);
			
			world.stateTransitioning = false;
			world.stateTransitionTimeLeft = 0;
		}

		if(state == LightRacerConstants.STATE_READY){ // start the first level
			if(isSurfaceCreated && mode != LightRacerConstants.MODE_MULTIPLAYER_CLIENT){
				world.level = 1;
				setState(LightRacerConstants.STATE_STARTING); 
			}
		}else if(state == LightRacerConstants.STATE_RUNNING){ // check for player death / end condition

			if(transChange){ // just now running
				world.zoom = 0;
				setText("");
			}

			if(mode != LightRacerConstants.MODE_MULTIPLAYER_CLIENT){
	
				int numAlive = 0;
				int humansAlive = 0;
				Player alivePlayer = null;
				Player[] players = world.players;
				
				for(int i = 0; i < players.length; i++){
					Player p = players[i];
					
					if(p.isAlive == true){
						numAlive++;
					}
					
					if(p.isAI == false && p.isAlive == true){
						humansAlive++;
					}
				}
	
				if(numAlive == 0){ // everyone died
					world.winningPlayerNumber = 0;
					setState(LightRacerConstants.STATE_LEVEL_RESULT);
				}else if(((mode != LightRacerConstants.MODE_MULTIPLAYER_HOST && humansAlive == 0)) || numAlive == 1){ // for multiplayer, winners declared only when one player is left
					for(int i = 0; i < players.length; i++){
						Player p = players[i];
						
						if(p.isAlive == true){
							alivePlayer = p;
							world.winningPlayerNumber = alivePlayer.number;
							
							if(mode == LightRacerConstants.MODE_MULTIPLAYER_HOST){
								if(alivePlayer.number == 1){
									world.p1Score++;
								}else if(alivePlayer.number == 2){
									world.p2Score++;
								}else if(alivePlayer.number == 3){
									world.p3Score++;
								}
							}
							
							setState(LightRacerConstants.STATE_LEVEL_RESULT);
						}
					}
				}
			}
		}else if(state == LightRacerConstants.STATE_STARTING || state == LightRacerConstants.STATE_NEXT_ROUND || state == LightRacerConstants.STATE_CONTINUE){
			
			boolean goOn = true;

			if(transChange){
				world.cameraMode = LightRacerConstants.CAMERA_MODE_FOLLOW_PLAYER;
				
				if(lastPerspective == 0){ // restore the first person view
					world.perspective = lastPerspective;
				}
				
				if(state == LightRacerConstants.STATE_STARTING){
					
					if(mode == LightRacerConstants.MODE_SOLO){
						world.levelText = context.getString(R.string.level) + " " + world.level;
					}else if(mode == LightRacerConstants.MODE_SPEED_TRIAL){
						world.levelText = context.getString(R.string.speed) + " " + world.level;
					}else if(mode == LightRacerConstants.MODE_MULTIPLAYER_HOST || mode == LightRacerConstants.MODE_MULTIPLAYER_CLIENT){
						world.levelText = context.getString(R.string.round) + " " + world.level;
					}
				}

				if(state == LightRacerConstants.STATE_NEXT_ROUND){ // initialize the next level if we should
					isContinue = false;

					if(mode == LightRacerConstants.MODE_SOLO && world.level > LightRacerConstants.MAX_SOLO_LEVELS){
						setState(LightRacerConstants.STATE_ENDING_SEQUENCE);
						goOn = false;
					}else if(mode == LightRacerConstants.MODE_SPEED_TRIAL && world.level > LightRacerConstants.MAX_SPEEDS){
						setState(LightRacerConstants.STATE_GAME_OVER);
						goOn = false;
					}else if((mode == LightRacerConstants.MODE_MULTIPLAYER_HOST || mode == LightRacerConstants.MODE_MULTIPLAYER_CLIENT) && world.level > world.levels){
						setState(LightRacerConstants.STATE_GAME_OVER);
						goOn = false;
					}else{

						if(world.thisPlayer != null){
							lastRoundEndingScore = world.thisPlayer.score;
						}

						if(mode == LightRacerConstants.MODE_SOLO){
							world.levelText = context.getString(R.string.level) + " " + world.level;
						}else if(mode == LightRacerConstants.MODE_SPEED_TRIAL){
							world.levelText = context.getString(R.string.speed) + " " + world.level;
						}else if(mode == LightRacerConstants.MODE_MULTIPLAYER_HOST || mode == LightRacerConstants.MODE_MULTIPLAYER_CLIENT){
							world.levelText = context.getString(R.string.round) + " " + world.level;
						}
					}
				}
				
				if(state == LightRacerConstants.STATE_CONTINUE){
					isContinue = true;
				}

				// Entering the starting, next round or continue state rebuilds the level. Resetting
				// lastTickMs first keeps the time spent between levels out of the next tickDelta.
				if(goOn){ // build the level when the state is entered
					if(mode != LightRacerConstants.MODE_MULTIPLAYER_CLIENT){
						world.lastTickMs = System.nanoTime()/1000000L; // ensure lastTickMs doesn't get stale between levels
					}
					
					initNewGame();

					if(mode == LightRacerConstants.MODE_SOLO){
						setText(context.getResources().getString(R.string.level) + " " + world.level);
					}else if(mode == LightRacerConstants.MODE_SPEED_TRIAL){
						setText(context.getResources().getString(R.string.speed_label) + " " + world.level);
					}else if(mode == LightRacerConstants.MODE_MULTIPLAYER_HOST || mode == LightRacerConstants.MODE_MULTIPLAYER_CLIENT){
						setText(context.getResources().getString(R.string.round_label) + " " + world.level);
					}
				}
			}
			
			if(goOn){
				if(world.stateTransitioning == false){
					world.stateTransitioning = true;
					
					// A fresh level waits 1 s before the zoom and then 3 s more. A continue, where
					// isContinue is true, skips the zoom and waits 2 s.
					if(isContinue == false){
						world.stateTransitionTimeLeft = (short)1000;
						world.zoom = 1.0f;
						world.preZoomPause = true;
					}else{
						world.stateTransitionTimeLeft = (short)(2000);
						world.zoom = 0;
						world.preZoomPause = false;
					}
					
					world.blackOut = false;
				}else{
					
					// count down to the start of the race
					long delta = world.tickDelta;
					world.stateTransitionTimeLeft -= delta;
					
					if(world.preZoomPause == true){
						
						if(world.stateTransitionTimeLeft < 0){
							world.preZoomPause = false;
							world.stateTransitionTimeLeft = 3000;
						}
					}else{
						if(world.zoom > 0){
							// The zoom drops by delta/1000 each tick. For example, a 16 ms tick
							// takes 0.016 off, so going from 1.0 to 0 takes about one second.
							world.zoom -= delta*1f/1000f; // zoom completes over one second
							
							if(world.zoom <= 0){
								world.zoom = 0;
							}
						}
					
						// After each 1000 ms step the text shows the countdown number, then
						// "begin" with a sound. On the step after that the race starts running,
						// and countDown is reset to 0 for the next level.
						if(world.stateTransitionTimeLeft <= 0){

							if(countDown > 0){
								setText(context.getResources().getString(R.string.starting_label) + " " + countDown);
								countDown--;
							}else if(countDown == 0){
								setText(context.getResources().getString(R.string.begin));
								gameResources.soundManager.playSound(LightRacerConstants.SOUND_BEGIN);
								countDown--;
							}else{
								countDown = 0;

								if(mode != LightRacerConstants.MODE_MULTIPLAYER_CLIENT){
									setState(LightRacerConstants.STATE_RUNNING);
								}
							}

							world.stateTransitionTimeLeft = 1000;
						}
					}
				}
			}
		}else if(state == LightRacerConstants.STATE_LEVEL_RESULT){ // race complete
				
			if(transChange){
				lastPerspective = world.perspective;
				
				if(lastPerspective == 0){
					world.perspective = 1;
				}
				
				world.cameraMode = LightRacerConstants.CAMERA_MODE_ROTATE_Z;
				
				int winner = world.winningPlayerNumber;
				String txt;
				
				if(winner == 0){
					txt = context.getResources().getText(R.string.no_winner).toString();
				}else if(winner == playerNumber){
					txt = context.getResources().getText(R.string.you_win).toString();
					gameResources.soundManager.playSound(LightRacerConstants.SOUND_YOU_WIN);
				}else{
					txt = context.getResources().getText(R.string.you_lose).toString();
					gameResources.soundManager.playSound(LightRacerConstants.SOUND_YOU_LOSE);
					
					// A lives value of -1 means unlimited lives and is never decremented. A loss
					// takes a life only in solo and speed trial.
					if((mode == LightRacerConstants.MODE_SOLO || mode == LightRacerConstants.MODE_SPEED_TRIAL) && lives != -1){
						lives--;
					}
				}
				
				if(mode == LightRacerConstants.MODE_MULTIPLAYER_CLIENT || mode == LightRacerConstants.MODE_MULTIPLAYER_HOST){
					txt = txt + "\nPlayer 1 Score: " + world.p1Score;
					
					// In a two-player match where the second player is number 3, player 3's score
					// is shown in place of player 2's.
					if(world.players.length == 2 && world.players[1].number == 3){
						txt = txt + "\nPlayer 3 Score: " + world.p3Score;
					}else{
						txt = txt + "\nPlayer 2 Score: " + world.p2Score;
					}
					
					if(world.players.length == 3){
						txt = txt + "\nPlayer 3 Score: " + world.p3Score;
					}
				}
				
				setText(txt);
			}

			if(world.stateTransitioning == false){
				world.stateTransitioning = true;
				
				if((mode != LightRacerConstants.MODE_MULTIPLAYER_CLIENT && mode != LightRacerConstants.MODE_MULTIPLAYER_HOST) || world.level != world.levels){
					world.stateTransitionTimeLeft = (short)3500;
				}else{
					world.stateTransitionTimeLeft = (short)5000; // last round of a match
				}
			}else{
				world.stateTransitionTimeLeft -= world.tickDelta;
				
				if(world.stateTransitionTimeLeft <= 0){
					if(mode == LightRacerConstants.MODE_SOLO || mode == LightRacerConstants.MODE_SPEED_TRIAL){
						setState(LightRacerConstants.STATE_ACHIEVEMENTS);
					}else if(mode == LightRacerConstants.MODE_MULTIPLAYER_HOST){
						// In multiplayer, a round with no winner is replayed through the continue
						// state, so the round number does not advance.
						if(world.winningPlayerNumber != 0){
							world.level++;
							setState(LightRacerConstants.STATE_NEXT_ROUND);
						}else{
							setState(LightRacerConstants.STATE_CONTINUE);
						}
					}
				}
			}
		}else if(state == LightRacerConstants.STATE_ACHIEVEMENTS){ 
			short transitionTime = 3000;
			
			if(transChange){
				
				ArrayList<String> newAchievementsList = calcNewAchievements();
				int newCount = newAchievementsList.size();
				
				if(newCount > 0){
					StringBuffer txt = new StringBuffer();
					txt.append(context.getString(R.string.achievements_label)).append("\n");
					
					for(int i = 0; i < newCount; i++){
						txt.append(newAchievementsList.get(i));
						
						if(i < (newCount-1)){
							txt.append("\n");
						}
					}
					
					setText(txt.toString());
				}else{
					// With no new achievements, the achievements state uses a zero transition time
					// and moves on after one more tick.
					transitionTime = 0;
				}
			}
					
			if(world.stateTransitioning == false){
				world.stateTransitioning = true;
				world.stateTransitionTimeLeft = transitionTime;
			}else{
				world.stateTransitionTimeLeft -= world.tickDelta;

				if(world.stateTransitionTimeLeft <= 0){
					
					if(world.winningPlayerNumber == 1){
						world.level++;
						setState(LightRacerConstants.STATE_NEXT_ROUND);
					}else if(lives > 0 && isShowingLivesRemaining == false){
						isShowingLivesRemaining = true;
						world.stateTransitionTimeLeft = 2000;
						setText("Lives Remaining: " + lives);
					}else{
						isShowingLivesRemaining = false;

						if(lives == -1 || lives > 0){
							setState(LightRacerConstants.STATE_CONTINUE);
						}else{
							setState(LightRacerConstants.STATE_GAME_OVER);
						}
					}
					
				}
			}
		}else if(state == LightRacerConstants.STATE_GAME_OVER){
			if(transChange){
				setText(context.getResources().getText(R.string.game_over).toString());
				gameResources.soundManager.playSound(LightRacerConstants.SOUND_GAME_OVER);
			}

			if(world.stateTransitioning == false){
				world.stateTransitioning = true;
				world.stateTransitionTimeLeft = (short)3000;
			}else{
				world.stateTransitionTimeLeft -= world.tickDelta;

				if(world.stateTransitionTimeLeft <= 0){
					quit();
				}
			}
		}else if(state == LightRacerConstants.STATE_ENDING_SEQUENCE){
			
			if(transChange){ // when just now transitioning, init action sequence
				actionSequence = new EndingSequence(gameResources);
				actionSequence.init(this, world);
			}else{
				actionSequence.update(this, world);
			}
		}
	}
	
	/**
	 * Ends the game and passes the final results to the game over handler.
	 */
	public void quit(){
		LightRacerWorld l = world;
		l.blackOut = true;
		isRunning = false;
		
		if(mode == LightRacerConstants.MODE_MULTIPLAYER_HOST || mode == LightRacerConstants.MODE_MULTIPLAYER_CLIENT){
			gameOverHandler.matchOver(l.p1Score, l.p2Score, l.p3Score);
		}else{
			// The last flag passed to gameOver is true for a solo game finished with lives left,
			// or for a speed trial past level 10 with lives not below -1.
			gameOverHandler.gameOver(l.thisPlayer.score, lives, l.level, ((mode == LightRacerConstants.MODE_SOLO && lives > 0) || (mode == LightRacerConstants.MODE_SPEED_TRIAL && lives > -1 && l.level > 10)));
		}
	}
	
	@Override
	public void run(){

		// wait until the surface is created before running any updates
		while(!isSurfaceCreated && isRunning){
			try{
				Thread.sleep(50);
			}catch(InterruptedException e){
			}
		}

		RealtimeNetworkHost netHost = this.netHost;
		RealtimeNetworkClient netClient = this.netClient;

		if(netHost != null){
			Log.d(TAG,"Waiting for clients to connect...");

			// Input is drained while waiting, so the UI thread never waits for a free input object.
			while(isRunning == true && !netHost.allClientsConnected){
				try{
					processInput();
					Thread.sleep(100);
				}catch(InterruptedException err){ }
			}
			
			if(isRunning){
				Log.d(TAG,"All clients connected");
			}
		}
		
		if(netClient != null){
			Log.d(TAG,"Waiting for host connection...");

			while(isRunning == true && !netClient.isConnected){
				try{
					processInput();
					Thread.sleep(100);
				}catch(InterruptedException err){ }
			}
			
			if(isRunning){
				Log.d(TAG,"Connected to host");
			}
		}

		// Waiting for the surface or for network peers can take seconds, and that time must not be
		// counted as the first tick's delta.
		world.lastTickMs = System.nanoTime()/1000000L; // reset lastTickMs so the waiting time isn't counted in the first tick

		while(isRunning){
			processInput();

			// While paused, input is still drained so that a key or touch can unpause the game. No
			// world update runs until it does.
			while(world.isPaused && isRunning){
				try{
					processInput();
					Thread.sleep(100);
				}catch(InterruptedException e){
				}

				// lastTickMs is reset on every pass of the paused loop, so the first tick after
				// unpausing has a delta of about 100 ms or less, not the whole paused time.
				world.lastTickMs = System.nanoTime()/1000000L; // reset lastTickMs so paused time isn't counted in the tick delta
			}
			
			long curTimeMs = System.nanoTime()/1000000L;
			long msSinceLastTick = curTimeMs - world.lastTickMs;
			
			// Below 14 ms since the last tick the thread sleeps off the rest instead of updating,
			// which caps the local loop near 70 updates a second. Network clients skip the sleep
			// and update on every pass, since their world state is applied from the host rather
			// than advanced by local time.
			if(msSinceLastTick < LightRacerConstants.TICK_DELAY && netClient == null){
				try{
					Thread.sleep(LightRacerConstants.TICK_DELAY - msSinceLastTick);
				}catch(InterruptedException e){}
			}else{
				try{
					// The whole tick runs under tickMutex so that setState, setSurfaceSize and the
					// NPC and item toggles called from other threads never land mid-update. The
					// world lock is also held, and the finally block releases it even when update
					// throws.
					synchronized (tickMutex) {
						world.getLock();
						update();

						// A pause requested from another thread only sets a flag, and the pause
						// itself is applied here after a full tick. The world is therefore never
						// frozen halfway through an update.
						if(pauseAfterTick){
							pauseAfterTick = false;
							doPause();
						}
					}
				}catch(Throwable err){ 
					// Any failure in a tick is rethrown as a RuntimeException, which ends this
					// thread. The world lock is still released first by the finally block.
					throw new RuntimeException(err);
				}finally{
					world.releaseLock();
				}
			}
		}
		
		cleanUp();
	}
	
	private void updatePlayers(){
		LightRacerWorld l = world;
		Player[] players = l.players;

		if(players != null){
			int n = players.length;

			for(int i = 0; i < n; i++){
				Player p = players[i];
				p.update(l);
			}
		}
	}
	
	private void updatePlayerCollisions(){
		LightRacerWorld l = world;
		Player[] players = l.players;

		if(players != null){
			int n = players.length;

			// Every player checks for collisions before any post-collision action runs. This way,
			// no player's outcome depends on where it sits in the array.
			for(int i = 0; i < n; i++){
				Player p = players[i];
				p.updateCheckCollisions(l);
			}

			// post-collision actions run after every player has checked for collisions
			for(int i = 0; i < n; i++){
				Player p = players[i];
				p.updatePostCollisionCheck(l);
			}
		}
	}
	
	private void updateItems(){
		if(world.gameState == LightRacerConstants.STATE_RUNNING && itemsEnabled){
			LightRacerWorld l = world;
			LightRacerItem[] items = l.items;

			if(items != null){
				int n = items.length;
				LightRacerItem item;
				boolean rebuild = false;

				// The first dead item found triggers one rebuild of l.items holding only the live
				// items, and the rebuild flag stops it from happening twice. The loop goes on over
				// the old array, so any later dead item is still released.
				for(int i = 0; i < n; i++){
					item = items[i];

					if(item.isAlive){
						item.update(l);
					}else{
						// remove from array
						Log.d(TAG,"Removing dead item id=" + item.id);
						
						if(mode == LightRacerConstants.MODE_MULTIPLAYER_CLIENT){ // on a multiplayer client the item gets one last update before release
							item.update(l);
						}

						item.release();
						
						if(!rebuild){
							int count = 0;

							for(int j = 0; j < n; j++){
								if(items[j].isAlive){
									count++;
								}
							}

							l.items = new LightRacerItem[count];
							count = 0;

							for(int j = 0; j < n; j++){
								if(items[j].isAlive){
									l.items[count] = items[j]; 
									count++;
								}
							}
						
							rebuild = true;
						}
					}
				}

				items = l.items;
				n = items.length;
				
				// determine whether to add a new item or not
				if(n < LightRacerConstants.MAX_ITEMS){
					if(itemSpawnTimeLeft > 0){
						itemSpawnTimeLeft -= l.tickDelta;
						
						if(itemSpawnTimeLeft <= 0){
							itemSpawnTimeLeft = 0;
							int min = 11;
							int max = 429;
							// Spawn coordinates fall in the range 11 to 428, because nextInt(418)
							// returns 0 to 417 and 11 is added.
							int x = min + LightRacerWorld.RNG.nextInt(max-min);
							int y = min + LightRacerWorld.RNG.nextInt(max-min);
							int attempts = 0;
							
							// move the spawn point until it is clear, giving up after 20 moves
							while(Collisions.checkRectCollision(x-LightRacerConstants.ITEM_HALF_SIZE, y-LightRacerConstants.ITEM_HALF_SIZE, x+LightRacerConstants.ITEM_HALF_SIZE, y+LightRacerConstants.ITEM_HALF_SIZE, l) != Collisions.NO_COLLISION){
								
								attempts++;
								
								if(attempts > LightRacerConstants.ITEM_SPAWN_MAX_TRIES){
									break;
								}
								
								x += 5;
								y += 5;
								
								if(x > max){
									x = min + LightRacerWorld.RNG.nextInt(max-min);
								}else if(y > max){
									y = min + LightRacerWorld.RNG.nextInt(max-min);
								}
							}
							
							if(attempts <= LightRacerConstants.ITEM_SPAWN_MAX_TRIES){
								
								int t = LightRacerWorld.RNG.nextInt(3);
								LightRacerItem toSpawn = null;
								
								if(t == 0){
									toSpawn = new SpeedBoostItem(x, y, gameResources);
								}else if(t == 1){
									toSpawn = new TrailDropItem(x, y, gameResources); 
								}else if(t == 2){
									toSpawn = new InvincibilityItem(x, y, gameResources);
								}
								
								if(toSpawn != null){
									// The items array is always replaced with a new one one slot
									// longer, never grown in place. Code that kept the old array
									// keeps a consistent snapshot.
									l.items = new LightRacerItem[n+1];
									
									if(n > 0){
										System.arraycopy(items, 0, l.items, 0, n);
									}
									
									l.items[n] = toSpawn;
								}
							}
						}
					}else{
						itemSpawnTimeLeft = LightRacerConstants.MIN_ITEM_SPAWN_TIME + LightRacerWorld.RNG.nextInt(1000); // one second min, two seconds max
					}
				}
			}
		}
	}
	
	private ArrayList<String> calcNewAchievements(){
		return achievementCalculator.calcNewAchievements(context, mode, world, difficulty, world.thisPlayer, lives, lastRoundEndingScore);
	}
	
	public void setGameOverHandler(GameOverHandler handler){
		gameOverHandler = handler;
	}
	
	private void cleanUp(){
		Log.d(TAG,"Cleaning Up");
		release();
	}
	
	public void release(){
		Log.d(TAG,"Releasing Resources");

		if(isRunning){
			isRunning = false;
		}
		
		context = null;
		gameOverHandler = null;

		if(levelBuilder != null){
			levelBuilder.release();
			levelBuilder = null;
		}

		if(sensorMgr != null){
			sensorMgr.unregisterListener(this);
			sensorMgr = null;
		}

		if(humanInput != null){
			humanInput.release();
		}

		if(world != null){
			world.release();
			world = null;
		}
		
		gameResources = null;
		humanInput = null;
		netHost = null;
		netClient = null; 
		
		if(achievementCalculator != null) {
			achievementCalculator.release();
		}
		
		achievementCalculator = null;
		
		if(actionSequence != null){
			actionSequence.release();
		}
		
		actionSequence = null;
		
		// After release, tickMutex is null, and setState then does nothing.
		tickMutex = null;
	}
	
	public void setSoundEnabled(boolean value){
		if(soundEnabled != value){
			soundEnabled = value;

			gameResources.soundManager.setEnabled(value);

			if(value == true){
				gameResources.soundManager.init();
			}else{
				gameResources.soundManager.release();
			}
		}
	}
	
	public void setVibrationEnabled(boolean value){
		gameResources.vibrationManager.setEnabled(value);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy){
	}

	@Override
	public void onSensorChanged(SensorEvent event){
		LightRacerWorld l = world;

		if(l != null){
			float[] values = event.values;

			// The accelerometer's x and y are turned into a tilt angle measured from 90 degrees.
			// The glance angle changes only when two readings in a row agree on the same band,
			// outside ±25 degrees or inside it. Readings of exactly ±25 leave it unchanged.
			int raw = Math.abs((int)Math.toDegrees(LightRacerUtil.fastatan2(values[0], values[1])));
			int angle = 90 - raw;

			int lastAngle = lastTilt;

			if(angle > 25 && lastAngle > 25){
				l.glanceAngle = 60;
			}else if(angle < -25 && lastAngle < -25){
				l.glanceAngle = -60;
			}else if(angle < 25 && lastAngle < 25 && angle > -25 && lastAngle > -25){
				l.glanceAngle = 0;
			}

			lastTilt = angle;
		}
	}
	
	private void checkFPS(){
		if(SHOW_FPS){
			int SAMPLES = 100;
			long curTime = System.nanoTime()/1000000L;
			// The FPS figure averages 100 updates. For example, 100 updates in 1600 ms give 62
			// FPS.
			int delta = (int)(curTime - lastUpdate);
			updateSampleTime += delta;
			updateSamplesCollected++;

			if(updateSamplesCollected == SAMPLES){
				float interval = ((float)updateSampleTime/1000f);
				fps = (int)((float)SAMPLES/interval);
				updateSampleTime = 0;
				updateSamplesCollected = 0;
				Log.d(TAG,"FPS=" + fps);
			}

			lastUpdate = curTime;
		}
	}
}
