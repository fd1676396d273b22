package com.zalretra.lightracer3dbasic;

import com.zalretra.lightracer3dbasic.maps.BigExplosion;
import com.zalretra.lightracer3dbasic.maps.MapObject;

/**
 * @brief an ending sequence that clears the player's trail, shows a big explosion, then drives the player forward before quitting.
 * 
 *
 */
public class EndingSequence extends ActionSequence {

	/**
	 * the movement speed
	 */
	private int speed = 3; 

	/**
	 * the current ending sequence state
	 */
	private byte action = ACTION_NONE;

	/**
	 * the time left until the next activity
	 */
	private short timeLeftToNextAction = 0;

	/**
	 * amounts of movement that couldn't be performed last update due to not having moved a full pixel, carried across multiple updates
	 */
	private short movementCarryOver;

	/**
	 * referenced game resources
	 */
	private GameResources gameResources;

	//////////////////////////////
	//ending sequence actions

	/**
	 * do nothing
	 */
	private static final byte ACTION_NONE = 0;

	/**
	 * clear the player's trails
	 */
	private static final byte ACTION_REMOVE_TRAILS = 1;

	/**
	 * explode the player
	 */
	private static final byte ACTION_EXPLODE = 2;

	/**
	 * drive the player
	 */
	private static final byte ACTION_DRIVE = 3;

	/**
	 * drive the player and fade out the level
	 */
	private static final byte ACTION_DRIVE_AND_FADE = 4;

	/**
	 * the ending sequence has finished
	 */
	private static final byte ACTION_END = 5;

	///////////////////////////////
	//player speeds

	/**
	 * the slower driving speed
	 */
	private static final int SPEED_1 = 3;

	/**
	 * the faster driving speed
	 */
	private static final int SPEED_2 = 10;

	/**
	 * constructor
	 * 
	 * @param gameResources the game resources used by the ending sequence
	 */
	public EndingSequence(GameResources gameResources) {
		this.gameResources = gameResources;
	}

	@Override
	public void init(LightRacerGameThread lightRacerGameThread, LightRacerWorld world) {

		//hide the player notification text
		lightRacerGameThread.setText("");

		//pause the music
		MusicManager.pause();

		//switch the camera mode for the sequence
		world.cameraMode = LightRacerConstants.CAMERA_MODE_ROTATE_Z;
	}

	@Override
	public void update(LightRacerGameThread lightRacerGameThread, LightRacerWorld world) {
		// timeLeftToNextAction starts at 0, so the first update drives it negative and advances
		// straight to ACTION_REMOVE_TRAILS. The cast to short wraps if tickDelta is very large.
		timeLeftToNextAction = (short) (timeLeftToNextAction - world.tickDelta);

		long movementDelta;

		// After ACTION_END nothing resets the timer, so action keeps incrementing on later updates
		// and no case matches it again.
		if (timeLeftToNextAction < 0) {
			// Each step runs once and sets its own delay, so the steps always run in declaration
			// order, one per expiry. Reordering the ACTION_* values reorders the sequence.
			action++;

			switch (action) {
			case ACTION_REMOVE_TRAILS:
				//clear the player's trails
				world.thisPlayer.dropTrail();
				world.thisPlayer.removeAllButCurrentTrail(0);

				//wait before the next ending sequence action
				timeLeftToNextAction = 1000;
				break;

			case ACTION_EXPLODE:	
				//add the big explosion to the map objects
				if(world.mapObjects == null){
					// The explosion is appended rather than replacing the array, so any existing
					// map objects keep drawing until the drive step releases them all.
					world.mapObjects = new MapObject[1];
					world.mapObjects[0] = new BigExplosion(gameResources, world);	
				}else{
					MapObject[] mos = new MapObject[world.mapObjects.length + 1];
					System.arraycopy(world.mapObjects, 0, mos, 0, world.mapObjects.length);
					mos[mos.length-1] = new BigExplosion(gameResources, world);
					world.mapObjects = mos;
				}

				//wait before the next ending sequence action
				timeLeftToNextAction = 3000;
				break;

			case ACTION_DRIVE:
				//switch the camera mode for driving
				world.cameraMode = LightRacerConstants.CAMERA_MODE_SIDE_VIEW;

				//clear all map objects (such as the explosion)
				if(world.mapObjects != null){
					for(int i = 0; i < world.mapObjects.length; i++){
						// Every element must be non-null here, because the array is only ever
						// built up to full length.
						world.mapObjects[i].release();
					}
					world.mapObjects = null;
				}

				//clear any trail left over sections from the collision
				world.thisPlayer.trails.clear();
				// The trail list is emptied and the current trail cleared, so the drive leaves no
				// trail behind it.
				world.thisPlayer.currentTrail = null;

				//set the player to face east and start moving at a slow speed
				world.thisPlayer.curDirection = LightRacerConstants.EAST;
				gameResources.soundManager.startMotor(world.thisPlayer, SPEED_1);
				speed = SPEED_1;				
				// motorSpeed is reset after each startMotor so the player's sound update begins
				// from zero at the new speed.
				world.thisPlayer.motorSpeed = 0;

				//wait while we drive the player forward before the next ending sequence action
				timeLeftToNextAction = 3000;
				break;	

			case ACTION_DRIVE_AND_FADE:
				//increase the speed
				speed = SPEED_2;

				//update the sound
				gameResources.soundManager.stopMotor(world.thisPlayer);
				// The motor is stopped before it is restarted so the faster sound replaces the
				// slow one instead of playing over it.
				gameResources.soundManager.startMotor(world.thisPlayer, speed);
				world.thisPlayer.motorSpeed = 0;

				//wait while we speed the player forward before the next ending sequence action
				timeLeftToNextAction = 1000;
				break;

			case ACTION_END:
				//stop the motor sound before ending
				gameResources.soundManager.stopMotor(world.thisPlayer);

				break;
			}
		}

		// This is checked after the switch, so the tick that enters a driving step also moves the
		// player.
		if(action == ACTION_DRIVE || action == ACTION_DRIVE_AND_FADE){
			//movement in thousandths of a pixel, including the carry-over from the last update
			movementDelta = (speed * 20 + 90) * world.tickDelta + movementCarryOver;

			//convert the movement delta to whole pixels
			short pixels = (short) (movementDelta / 1000);

			//store any sub-pixel amount we couldn't move this time to try to move again next time
			movementCarryOver = (short) (movementDelta % 1000);

			//round up when more than half a pixel is left over
			if(movementCarryOver > 500){
				movementCarryOver-=1000;
				pixels++;
			}

			//get the main player
			Player thisPlayer = world.thisPlayer;

			//move in the appropriate direction
			thisPlayer.x += pixels;

			//update the camera if necessary
			if(action == ACTION_DRIVE){
				// The view shifts against the player only while driving slowly; during the fade
				// the player is allowed to run off ahead of the camera.
				world.viewX -= pixels;
			}

			//update the sound
			thisPlayer.updateSound(world);
		}else if(action == ACTION_END){
			//tell the game thread we're all done
			lightRacerGameThread.quit();
		}
	}

	@Override
	public void release(){
		gameResources = null;
	}
}
