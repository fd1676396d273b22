package com.zalretra.lightracer3dbasic;

import com.zalretra.lightracer3dbasic.ai.EasyAI;
import com.zalretra.lightracer3dbasic.ai.MediumHardAI;
import com.zalretra.lightracer3dbasic.maps.LaserSweep;
import com.zalretra.lightracer3dbasic.maps.MapObject;
import com.zalretra.lightracer3dbasic.maps.Portal;
import com.zalretra.lightracer3dbasic.maps.PowerBox;
import com.zalretra.lightracer3dbasic.maps.PowerLine;
import com.zalretra.lightracer3dbasic.multiplayer.MultiplayerGameConfiguration;

/**
 * Builds levels in the world for various game types/modes
 */
public class LevelBuilder {
	
	private HumanInputSource humanInput;
	private GameResources gameResources;
	
	public LevelBuilder(HumanInputSource human, GameResources r) {
		this.humanInput = human;
		this.gameResources = r;
	}
	
	/**
	 * Builds a level for multiplayer
	 * @param config The multiplayer configuration object
	 * @param world The world to build in
	 * @param p2Input The player 2 input source, may be human
	 * @param p3Input The player 3 input source, may be human
	 */
	public void buildMultiplayerLevel(MultiplayerGameConfiguration config, LightRacerWorld world, PlayerInputSource p2Input, PlayerInputSource p3Input) {
		
		// Player 1 is always counted. An open or closed slot adds no player, and any other state
		// counts as one more player.
		int numPlayers = 1;
		
		if (config.getP2State() != MultiplayerGameConfiguration.PLAYER_STATE_OPEN &&
			config.getP2State() != MultiplayerGameConfiguration.PLAYER_STATE_CLOSED) {
			numPlayers++;
		}
		
		if (config.getP3State() != MultiplayerGameConfiguration.PLAYER_STATE_OPEN &&
			config.getP3State() != MultiplayerGameConfiguration.PLAYER_STATE_CLOSED) {
			numPlayers++;
		}		
		
		int speed = config.getSpeed();

		/* Create the AI players if necessary */
		PlayerInputSource p2AI = p2Input;
		PlayerInputSource p3AI = p3Input;
		
		// The CPU states replace the given input with an AI of rising difficulty. Open and closed
		// clear it. Any other state keeps the given input.
		if (config.getP2State() == MultiplayerGameConfiguration.PLAYER_STATE_CPU_EASY) {
			p2AI = new EasyAI(gameResources, world);
		} else if (config.getP2State() == MultiplayerGameConfiguration.PLAYER_STATE_CPU_MEDIUM) {
			p2AI = new MediumHardAI(gameResources, world, false, false);
		} else if (config.getP2State() == MultiplayerGameConfiguration.PLAYER_STATE_CPU_HARD) {
			p2AI = new MediumHardAI(gameResources, world, true, false);
		} else if (config.getP2State() == MultiplayerGameConfiguration.PLAYER_STATE_OPEN) {
			p2AI = null;
		} else if (config.getP2State() == MultiplayerGameConfiguration.PLAYER_STATE_CLOSED) {
			p2AI = null;
		}
		
		if (config.getP3State() == MultiplayerGameConfiguration.PLAYER_STATE_CPU_EASY) {
			p3AI = new EasyAI(gameResources, world);
		} else if (config.getP3State() == MultiplayerGameConfiguration.PLAYER_STATE_CPU_MEDIUM) {
			p3AI = new MediumHardAI(gameResources, world, false, false);
		} else if (config.getP3State() == MultiplayerGameConfiguration.PLAYER_STATE_CPU_HARD) {
			p3AI = new MediumHardAI(gameResources, world, true, false);
		} else if (config.getP3State() == MultiplayerGameConfiguration.PLAYER_STATE_OPEN) {
			p3AI = null;
		} else if (config.getP3State() == MultiplayerGameConfiguration.PLAYER_STATE_CLOSED) {
			p3AI = null;
		}
		

		// Each level picks its own start layout. Two-player games on levels 5 and 6 start everyone
		// on the same side, and on level 0 they start moving horizontally. A level outside 0 to 6
		// creates no players and no map.
		if (config.getLevel() == MultiplayerGameConfiguration.LEVEL_PLAIN) {
			if (numPlayers == 2) {
				createPlayers(numPlayers, speed, false, false, p2AI, p3AI, world);
			} else {
				createPlayers(numPlayers, speed, false, true, p2AI, p3AI, world);
			}
			applyMap(LightRacerConstants.MAP_PLAIN, world);
		}
		
		else if (config.getLevel() == MultiplayerGameConfiguration.LEVEL_POWERLINE_1) {
			createPlayers(numPlayers, speed, false, true, p2AI, p3AI, world);
			applyMap(LightRacerConstants.MAP_HORIZ_POWER, world);
		}
		
		else if (config.getLevel() == MultiplayerGameConfiguration.LEVEL_POWERLINE_2) {
			createPlayers(numPlayers, speed, false, false, p2AI, p3AI, world);
			applyMap(LightRacerConstants.MAP_VERT_POWER, world);
		}
		
		else if (config.getLevel() == MultiplayerGameConfiguration.LEVEL_POWERBOX) {
			createPlayers(numPlayers, speed, false, true, p2AI, p3AI, world);
			applyMap(LightRacerConstants.MAP_POWER_BOX, world);
		}
		
		else if (config.getLevel() == MultiplayerGameConfiguration.LEVEL_POWERCROSS) {
			if (numPlayers == 2) {
				createPlayers(numPlayers, speed, true, true, p2AI, p3AI, world);
			} else {
				createPlayers(numPlayers, speed, false, true, p2AI, p3AI, world);
			}
			applyMap(LightRacerConstants.MAP_POWER_CROSS, world);
		}
		
		else if (config.getLevel() == MultiplayerGameConfiguration.LEVEL_LASERSWEEP) {
			if (numPlayers == 2) {
				createPlayers(numPlayers, speed, true, true, p2AI, p3AI, world);
			} else {
				createPlayers(numPlayers, speed, false, true, p2AI, p3AI, world);
			}
			applyMap(LightRacerConstants.MAP_LASER_SWEEP, world);
		}		
		
		else if (config.getLevel() == MultiplayerGameConfiguration.LEVEL_PORTALS) {
			createPlayers(numPlayers, speed, false, true, p2AI, p3AI, world);
			applyMap(LightRacerConstants.MAP_PORTALS, world);
		}
		
		
	}
	
	/**
	 * Builds a level for solo speed trial
	 * @param difficulty The CPU difficulty setting
	 * @param world The world to build in
	 * @param numCPU How many CPU players
	 * @param map The map number to use
	 */
	public void buildSpeedTrialLevel(int difficulty, LightRacerWorld world, int numCPU, int map) {
		// The level number is passed on as the vehicle speed.
		int levelNumber = world.level;
		
		if (map == LightRacerConstants.MAP_PLAIN) {
			createPlayers(numCPU + 1, difficulty, levelNumber, true, true, world);
		} else {
			// Only maps other than the plain one with exactly two CPUs start the players on opposite
			// sides.
			if (numCPU == 2) {
				createPlayers(numCPU + 1, difficulty, levelNumber, false, true, world);
			} else {
				createPlayers(numCPU + 1, difficulty, levelNumber, true, true, world);
			}
		}		
		applyMap(map, world);
	}
	
	/**
	 * Builds a level in the world for a solo game
	 * @param difficulty The difficulty setting
	 * @param world The world to build in
	 */
	public void buildSoloLevel(int difficulty, LightRacerWorld world) {
		// Levels outside 1 to 10 leave the world without players or map objects.
		int levelNumber = world.level;	
		
		// Single CPU
		if (levelNumber == 1) {		
			createPlayers(2, difficulty, 1, false, false, world);
			applyMap(LightRacerConstants.MAP_PLAIN, world);
		}	
		
		// Single CPU, portals
		else if (levelNumber == 2) {		
			createPlayers(2, difficulty, 2, false, true, world);
			applyMap(LightRacerConstants.MAP_PORTALS, world);
		}
		
		// Single CPU, power line
		else if (levelNumber == 3) {		
			createPlayers(2, difficulty, 2, false, true, world);
			applyMap(LightRacerConstants.MAP_HORIZ_POWER, world);
		}
		
		// 2 CPU, power line
		else if (levelNumber == 4) {		
			createPlayers(3, difficulty, 2, false, false, world);
			applyMap(LightRacerConstants.MAP_VERT_POWER, world);
		}
		
		/* 1 CPU, laser sweep */
		else if (levelNumber == 5) {		
			createPlayers(2, difficulty, 2, false, true, world);
			applyMap(LightRacerConstants.MAP_LASER_SWEEP, world);
		}		
		
		/* 2 CPU, laser sweep */
		else if (levelNumber == 6) {		
			createPlayers(3, difficulty, 3, false, true, world);
			applyMap(LightRacerConstants.MAP_LASER_SWEEP, world);
		}		
		
		/* 2 CPU, power box */
		else if (levelNumber == 7) {		
			createPlayers(3, difficulty, 3, false, true, world);
			applyMap(LightRacerConstants.MAP_POWER_BOX, world);
		}	
		
		/* 1 CPU, power line challenge */
		else if (levelNumber == 8) {		
			createPlayers(2, difficulty, 3, false, true, world);
			applyMap(LightRacerConstants.MAP_POWER_CROSS, world);
		}
		
		/* 1 CPU, portals */
		else if (levelNumber == 9) {		
			createPlayers(2, difficulty, 3, true, true, world);
			applyMap(LightRacerConstants.MAP_PORTALS, world);
		}
		
		/* 2 CPU, portals */
		else if (levelNumber == 10) {		
			createPlayers(3, difficulty, 4, true, true, world);
			applyMap(LightRacerConstants.MAP_PORTALS, world);
		}
		
	}

	
	/**
	 * Applies a map to the world
	 * @param num The map number to apply
	 * @param world The world to apply the map to
	 */
	public void applyMap(int num, LightRacerWorld world) {
		// Every map is centred on a 440 square world, so 440/2 = 220. A map number outside 1 to 6
		// leaves world.mapObjects unchanged.
		if (num == LightRacerConstants.MAP_VERT_POWER) {			
			world.mapObjects = new MapObject[1]; // vertical powerline
			world.mapObjects[0] = new PowerLine(LightRacerWorld.width/2, LightRacerWorld.height/2, 340, true, false, gameResources);
		} else if (num == LightRacerConstants.MAP_HORIZ_POWER) {			
			world.mapObjects = new MapObject[1]; // horizontal powerline
			world.mapObjects[0] = new PowerLine(LightRacerWorld.width/2, LightRacerWorld.height/2, 240, false, false, gameResources);
		} else if (num == LightRacerConstants.MAP_POWER_BOX) {			
			world.mapObjects = new MapObject[1]; // power box
			world.mapObjects[0] = new PowerBox(LightRacerWorld.width/2, LightRacerWorld.height/2, 250, world, gameResources);
		} else if (num == LightRacerConstants.MAP_POWER_CROSS) {			
			world.mapObjects = new MapObject[2]; // both horizontal and vertical power lines
			world.mapObjects[0] = new PowerLine(LightRacerWorld.width/2, LightRacerWorld.height/2, 380, true, false, gameResources);
			world.mapObjects[1] = new PowerLine(LightRacerWorld.width/2, LightRacerWorld.height/2, 280, false, false, gameResources);
		} else if (num == LightRacerConstants.MAP_LASER_SWEEP) {			
			world.mapObjects = new MapObject[1]; // laser beam
			world.mapObjects[0] = new LaserSweep(LightRacerWorld.width/2, LightRacerWorld.height/2, world, gameResources);
		} else if (num == LightRacerConstants.MAP_PORTALS) {						
			world.mapObjects = new MapObject[2]; // pair of portals
			// Both portals are built with the same arguments and differ only in the boolean flag.
			world.mapObjects[0] = new Portal(LightRacerWorld.width/2, 100, true, world, gameResources);
			world.mapObjects[1] = new Portal(LightRacerWorld.height/2, 100, false, world, gameResources);
		}		
	}
	
	
	
	/**
	 * Creates a set of players with CPU input sources
	 * @param numPlayers Number of players to create
	 * @param difficulty The CPU difficulty setting
	 * @param speed The speed to set for all vehicles
	 * @param offset Whether all players start on the same side
	 * @param curvedStart Whether players start moving vertically
	 * @param world The world to create the players in
	 */
	private void createPlayers(int numPlayers, int difficulty, int speed, boolean offset, boolean curvedStart, LightRacerWorld world) {
		
		PlayerInputSource p2InputSource = null;
		PlayerInputSource p3InputSource = null;
		
		// One AI per CPU player, created at the same difficulty; player 1 always uses the human
		// input.
		if (numPlayers > 1) {
			p2InputSource = createAI(difficulty, world);
		}
		
		if (numPlayers > 2) {
			p3InputSource = createAI(difficulty, world);
		}		
		
		createPlayers(numPlayers, speed, offset, curvedStart, p2InputSource, p3InputSource, world);		
	}
	
	/**
	 * Creates a set of players
	 * @param numPlayers Number of players to create
	 * @param speed The speed to set for all vehicles
	 * @param offset Whether all players start on the same side
	 * @param curvedStart Whether players start moving vertically
	 * @param p2Input The player 2 input source
	 * @param p3Input The player 3 input source
	 * @param world The world to create the players in
	 */
	private void createPlayers(int numPlayers, int speed, boolean offset, boolean curvedStart, PlayerInputSource p2Input, PlayerInputSource p3Input, LightRacerWorld world) {
		Player[] players = new Player[numPlayers];	
		
		PlayerInputSource p2 = p2Input;
		PlayerInputSource p3 = p3Input;
		
		int worldSize = LightRacerWorld.width;
		
		if (curvedStart) {
			
			// Determine the start padding - this represents how far the players will start from the edge
			// by default, so that they won't run into the wall.
			int startPadding = worldSize / 5;
			
			if (offset) {				
				// With 3 players the column spacing is 440/4 = 110, so the players start at x 110,
				// 220 and 330.
				players[0] = new Player(worldSize/(numPlayers + 1), worldSize - startPadding, 1, speed, LightRacerConstants.NORTH, humanInput, gameResources);
				for (int i = 1; i < numPlayers; i++) {
					
					int playerNumber = i + 1;
					// In a two-player game where only player 3's input is set, the second vehicle
					// becomes player 3 so that it gets p3's input.
					if (i == 1 && numPlayers == 2 && p2 == null && p3 != null) {
						playerNumber = 3;
					}				
					
					players[i] = new Player(worldSize/(numPlayers + 1) * (i + 1), worldSize - startPadding, playerNumber, speed, LightRacerConstants.NORTH, playerNumber == 2 ? p2 : p3, gameResources);
				}
			} else {
				
				players[0] = new Player(worldSize/2, worldSize - startPadding, 1, speed, LightRacerConstants.NORTH, humanInput, gameResources);
				for (int i = 1; i < numPlayers; i++) {
					
					int playerNumber = i + 1;
					if (i == 1 && numPlayers == 2 && p2 == null && p3 != null) {
						playerNumber = 3;
					}					
					
					// The other players start at the opposite edge (y 88) heading SOUTH. With 3
					// players they sit at x 146 and 292, using 440/3 = 146 by integer division.
					players[i] = new Player(worldSize/numPlayers * (i), startPadding, playerNumber, speed, LightRacerConstants.SOUTH, playerNumber == 2 ? p2 : p3, gameResources);
				}
				
			}
			
		} else {
			
			// Determine the start padding - this represents how far the players will start from the edge
			// by default, so that they won't run into the wall.
			int startPadding = worldSize / 5;
			
			if (offset) {				
				players[0] = new Player(startPadding, worldSize/(numPlayers + 1), 1, speed, LightRacerConstants.EAST, humanInput, gameResources);
				for (int i = 1; i < numPlayers; i++) {
					
					int playerNumber = i + 1;
					if (i == 1 && numPlayers == 2 && p2 == null && p3 != null) {
						playerNumber = 3;
					}					
					
					players[i] = new Player(startPadding, worldSize/(numPlayers + 1) * (i + 1), playerNumber, speed, LightRacerConstants.EAST, playerNumber == 2 ? p2 : p3, gameResources);
				}
			} else {
				players[0] = new Player(startPadding, worldSize/2, 1, speed, LightRacerConstants.EAST, humanInput, gameResources);
				for (int i = 1; i < numPlayers; i++) {
					
					int playerNumber = i + 1;
					if (i == 1 && numPlayers == 2 && p2 == null && p3 != null) {
						playerNumber = 3;
					}					
					
					// The other players start at the right edge (x 352) heading WEST. With 2
					// players the second one sits at y 220.
					players[i] = new Player(worldSize - startPadding, (i) * (worldSize/numPlayers), playerNumber, speed, LightRacerConstants.WEST, playerNumber == 2 ? p2 : p3, gameResources);
				}
				
			}
			
		}		
		
		world.players = players;
	}


	private LightRacerAI createAI(int difficulty, LightRacerWorld world) {
		
		// A difficulty outside 0 to 2 yields null, so that CPU player has no input source.
		return difficulty == LightRacerConstants.DIFFICULTY_EASY ?
				new EasyAI(gameResources, world) :
						  difficulty == LightRacerConstants.DIFFICULTY_MEDIUM ?
								new MediumHardAI(gameResources, world, false, true) :
									difficulty == LightRacerConstants.DIFFICULTY_HARD ?
										new MediumHardAI(gameResources, world, true, true) :
											null;
						
	}
	
	/**
	 * Call this method to release this object
	 */
	public void release() {
		// Drops the references so the shared resources can be freed. The builder must not be used
		// after this.
		humanInput = null;
		gameResources = null;
	}
			
}
