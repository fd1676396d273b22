/*
 * A map hazard fixed at (x, y) that, while the game runs, repeats a timed cycle driven by
 * nextActionTimeLeft. It turns toward a living player for 2000 to 3999 ms, charges for 1000 ms,
 * and then fires a beam for 1000 to 1999 ms that sweeps at 45 degrees per second in a random
 * direction. checkCollision tests a point against a fixed square around the origin and, while
 * zapping, against the rotated beam. getNetworkObjectData and update(NetworkObjectData) carry the
 * same fields in the same order, so a remote copy can mirror the cycle. initialize must run before
 * update or the collision checks, because it sets the beam length and bounds.
 */
package com.zalretra.lightracer3dbasic.maps;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.FloatMath;

import com.zalretra.lightracer3dbasic.Collisions;
import com.zalretra.lightracer3dbasic.GameResources;
import com.zalretra.lightracer3dbasic.LightRacerConstants;
import com.zalretra.lightracer3dbasic.LightRacerUtil;
import com.zalretra.lightracer3dbasic.LightRacerWorld;
import com.zalretra.lightracer3dbasic.Player;
import com.zalretra.lightracer3dbasic.multiplayer.NetworkObjectData;

import java.util.Random;

public class LaserSweep extends MapObject {
	/**
	 * This is the sum of what getNetworkObjectData writes: three shorts, a float, two bytes and
	 * two booleans, which is 6+4+2+2 = 14 if each boolean takes one byte.
	 */
	private static final int DATA_LENGTH = 14;
	/**
	 * The beam is 10 units wide in checkCollision, and the square around the origin is 30 by 30.
	 */
	private static final int HALF_LASER_SPRITE_SIZE = 5;
	private static final int LASER_SPRITE_SIZE = HALF_LASER_SPRITE_SIZE*2;
	private static final int HALF_MIN_BOUNDS = 15;
	private static final int MIN_BOUNDS = HALF_MIN_BOUNDS*2;
	public static byte ACTION_NONE = 0;
	public static byte ACTION_TARGETING = 1;
	public static byte ACTION_CHARGING = 2;
	public static byte ACTION_ZAPPING = 3;
	private static final int CHARGE_TIME = 1000;
	private static final int MIN_ZAP_TIME = 1000;
	private static final int MAX_ZAP_TIME = 2000;
	private static final int MIN_ZAP_INTERVAL = 2000;
	private static final int MAX_ZAP_INTERVAL = 4000;
	private static final int SWEEP_RATE = 45;
	private static final int MAX_ANGLE_CHANGE_RATE = 300;
	private Rect[] bounds;
	private GameResources gameResources;
	private NetworkObjectData netData;
	/**
	 * Given in degrees, and never wrapped. At angle 0 the beam runs from y - laserLength to y, as
	 * the unrotated rectangle in checkCollision shows.
	 */
	public float angle;
	private int worldWidth;
	private int worldHeight;
	public byte action = ACTION_NONE;
	/**
	 * Distance from the origin to the furthest world corner, so the beam reaches the edge of the
	 * world at any angle.
	 */
	private float laserLength;
	private float laserScale;
	private Matrix reusableMatrix;
	private boolean sweepPositive;
	/**
	 * Countdown in ms for the current phase; because it is a short, phase lengths must stay below
	 * 32767.
	 */
	private short nextActionTimeLeft = 0;
	private byte targetPlayerNumber;
	/**
	 * Stream id of the looping laser sound while zapping, or -1 when none is playing.
	 */
	public int laserSoundStreamId = -1; 

	/**
	 * Builds a shell holding only the id, for a copy that update(NetworkObjectData) fills in
	 * later; initialize is not called here.
	 */
	public LaserSweep(int id) {
		this.id = id;
	}
	
	public LaserSweep(int x, int y, LightRacerWorld world, GameResources gameResources) {
		this.id = ++nextId;
		this.x = (short)x;
		this.y = (short)y;
		angle = LightRacerWorld.RNG.nextInt(360);
		initialize(gameResources, world);
	}
	
	@Override
	public NetworkObjectData getNetworkObjectData() {
		// One buffer is reused: it is created on the first call and reset on every later call, so
		// the caller must use the returned data before calling again.
		NetworkObjectData netData = this.netData;
		if (netData == null) {
			this.netData = new NetworkObjectData(getType(), id, DATA_LENGTH);
			netData = this.netData;
		} else {
			netData.reset();
		}
		netData.putShort(x);
		netData.putShort(y);
		netData.putBoolean(isAlive);
		netData.putByte(action);
		netData.putFloat(angle);
		netData.putBoolean(sweepPositive);
		netData.putShort(nextActionTimeLeft);
		netData.putByte(targetPlayerNumber);
		return netData;
	}

	@Override
	public void initialize(GameResources gameResources, LightRacerWorld world) {
		this.gameResources = gameResources;
		worldHeight = LightRacerWorld.height;
		worldWidth = LightRacerWorld.width;
		// Depends on x and y, which the full constructor sets before it calls initialize.
		laserLength = getFurthestDistance(x, y, world);
		laserScale = laserLength/(float)LASER_SPRITE_SIZE;
		bounds = new Rect[1];
		bounds[0] = new Rect(x - HALF_MIN_BOUNDS, y - HALF_MIN_BOUNDS, 
						x + HALF_MIN_BOUNDS, y + HALF_MIN_BOUNDS);
		reusableMatrix = new Matrix();
		isInitialized = true;
	}
	
	/**
	 * Checks only the four corners (0,0), (0,h), (w,0) and (w,h), because each loop steps by the
	 * full width or height and so runs twice. For example, with a 400x300 world and the origin at
	 * (100,100), the corner (400,300) gives sqrt(300²+200²) ≈ 360.6.
	 */
	private static float getFurthestDistance(int originX, int originY, LightRacerWorld world) {
		float furthest = 0;
		int worldWidth = LightRacerWorld.width;
		int worldHeight = LightRacerWorld.height;
		for (int x = 0; x <= worldWidth; x += worldWidth) {
			for (int y = 0; y <= worldHeight; y += worldHeight) {
				float distance = FloatMath.sqrt(
						(x - originX)*(x - originX) + 
						(y - originY)*(y - originY));
				if (distance > furthest)
					furthest = distance;
			}
		}
		return furthest;
	}

	@Override
	public void update(LightRacerWorld world) {
		if (world.gameState == LightRacerConstants.STATE_RUNNING) {
			// tickDelta is narrowed to a short here, so the countdown can go well below zero on a
			// long tick.
			nextActionTimeLeft -= world.tickDelta;
			if (action == ACTION_NONE) {
				// The first tick goes straight to targeting, because the countdown starts at 0,
				// and it is also ≤ 0 when a zap ends. ACTION_NONE therefore lasts one tick, and
				// the 2000 to 3999 ms set here is really the length of the targeting phase.
				if (nextActionTimeLeft <= 0) {
					nextActionTimeLeft = (short)(MIN_ZAP_INTERVAL + LightRacerWorld.RNG.nextInt((MAX_ZAP_INTERVAL - MIN_ZAP_INTERVAL)));
					action = ACTION_TARGETING;
				}
			}
			if (action == ACTION_TARGETING) {
				Player targetPlayer = world.getPlayer(targetPlayerNumber); 
				if (targetPlayer == null || !targetPlayer.isAlive) {
					pickRandomTarget(world);
				}
				faceTarget(world);
				// When targeting time is up, the laser picks a random sweep direction and starts
				// the 1000 ms charge. The target resets to player 0, so the next targeting phase
				// keeps player 0 unless getPlayer returns null or a dead player.
				if (nextActionTimeLeft <= 0) {
					targetPlayerNumber = 0;
					sweepPositive = LightRacerWorld.RNG.nextBoolean();
					action = ACTION_CHARGING;
					nextActionTimeLeft = CHARGE_TIME;
					gameResources.soundManager.playSound(LightRacerConstants.SOUND_CHARGE_UP);
				}
			}
			// The phase checks run in order within one tick, so a change made above is seen below.
			// For example, entering zapping here also sweeps the beam on this same tick.
			if (action == ACTION_CHARGING && nextActionTimeLeft <= 0) {
				action = ACTION_ZAPPING;
				nextActionTimeLeft = (short)(MIN_ZAP_TIME + LightRacerWorld.RNG.nextInt(MAX_ZAP_TIME - MIN_ZAP_TIME));
				laserSoundStreamId = gameResources.soundManager.playLoopingSound(LightRacerConstants.SOUND_LASER, -1);
			}
			if (action == ACTION_ZAPPING) {
				if (nextActionTimeLeft <= 0) {
					action = ACTION_NONE;
				} else {
					// For example, a 20 ms tick gives 45*20/1000 = 0.9 degrees.
					float angleChange = SWEEP_RATE*world.tickDelta/1000f;
					if (sweepPositive)
						angle += angleChange;
					else
						angle -= angleChange;
				}
			} else {
				// Leaving the zapping state, or any game state other than running, stops the
				// looping laser sound.
				if (laserSoundStreamId != -1) {
					gameResources.soundManager.stopLoopingSound(laserSoundStreamId);
					laserSoundStreamId = -1;
				}
			}
		} else {
			if (laserSoundStreamId != -1) {
				gameResources.soundManager.stopLoopingSound(laserSoundStreamId);
				laserSoundStreamId = -1;
			}
		}
	}

	/**
	 * Shuffles the player indexes, swapping each one with a random slot on a coin flip, and then
	 * takes the first living player in that order. If no player is alive, targetPlayerNumber keeps
	 * its old value.
	 */
	private void pickRandomTarget(LightRacerWorld world) {
		Player[] players = world.players;
		int playersLength = players.length;
		Random RNG = LightRacerWorld.RNG;
		int[] order = new int[playersLength];
		int i;
		for (i = 0; i < playersLength; i++) {
			order[i] = i;
		}
		for (i = 0; i < playersLength; i++) {
			if (RNG.nextBoolean()) {
				int value = order[i];
				int swapPosition = RNG.nextInt(playersLength);
				order[i] = order[swapPosition];
				order[swapPosition] = value;
			}
		}
		for (i = 0; i < playersLength; i++) {
			Player p = players[order[i]];
			if (p.isAlive) {
				this.targetPlayerNumber = p.number;
				break;
			}
		}
	}

	/**
	 * Turns the beam toward the target at no more than 300 degrees per second, and the difference
	 * is taken as it is, without wrapping. For example, with a 20 ms tick the cap is 6 degrees, so
	 * a gap of 4 snaps straight to the target while a gap of 30 moves only 6.
	 */
	private void faceTarget(LightRacerWorld world) {
		Player target = world.getPlayer(targetPlayerNumber);
		if (target != null) {
			int targetX = target.x;
			int targetY = target.y;
			int targetLengthX = targetX - x;
			int targetLengthY = targetY - y;
			// The +90 offset lines the atan2 result up with this class's convention, in which
			// angle 0 points the beam toward smaller y.
			float targetAngle = ((LightRacerUtil.toDegrees(LightRacerUtil.fastatan2(
				targetLengthY, targetLengthX))) + 90f);
			float angleDelta = targetAngle - angle;
			float angleChangeThisTick = MAX_ANGLE_CHANGE_RATE*world.tickDelta/1000f;
			if (Math.abs(angleDelta) < Math.abs(angleChangeThisTick)) {
				angle = targetAngle;
			} else {
				if (angleDelta < 0)
					angle -= angleChangeThisTick;
				else
					angle += angleChangeThisTick;
			}
		}
	}

	@Override
	public void update(NetworkObjectData data) {
		// Reads the fields in exactly the order getNetworkObjectData writes them.
		x = data.getShort();
		y = data.getShort();
		isAlive = data.getBoolean();
		action = data.getByte();
		angle = data.getFloat();
		sweepPositive = data.getBoolean();
		nextActionTimeLeft = data.getShort();
		targetPlayerNumber = data.getByte();
	}

	@Override
	public void restartSound() {
	}

	@Override
	public void release() {
		// After release, initialize must run again before update or checkCollision can use this
		// object.
		gameResources = null;
		bounds = null;
		reusableMatrix = null;
		netData = null;
	}
	
	@Override
	public void draw(Canvas canvas) {
	}

	@Override
	public boolean checkCollision(int lastX, int lastY, int curX, int curY) {
		int x = this.x;
		int y = this.y;
		// The origin square is tested first, so it counts as a hit in every phase, not only while
		// zapping.
		boolean collision = Collisions.isPointInRect(curX, curY, x - HALF_MIN_BOUNDS, y - HALF_MIN_BOUNDS,
			x + HALF_MIN_BOUNDS, y + HALF_MIN_BOUNDS);
		if (collision) {
			return true;
		}
		if (action == ACTION_ZAPPING) {
			// first untransform the current point of the player to be on a non-rotated world.
			// to do this, we undo the rotation transform
			float reverseAngleR = LightRacerUtil.toRadians(-angle);
			// Rotating the point by -angle about (x, y) brings it into a frame where the beam is
			// an upright rectangle. For example, at angle 90 a point 50 units to the right gives
			// cos 0 and sin -1, so transX = x and transY = y - 50, which is inside the beam if
			// laserLength ≥ 50.
			int curXFromOrigin = curX - x;
			int curYFromOrigin = curY - y;
			float rCos = FloatMath.cos(reverseAngleR);
			float rSin = FloatMath.sin(reverseAngleR);
			
			int transX = (int)((float)(curXFromOrigin)*rCos - 
					(float)(curYFromOrigin)*rSin) + x;
			int transY = (int)((float)(curYFromOrigin)*rCos + 
					(float)(curXFromOrigin)*rSin) + y;
						
			return Collisions.isPointInRect(transX, transY, x - HALF_LASER_SPRITE_SIZE, 
					(int)(y - laserLength), x + HALF_LASER_SPRITE_SIZE, y);
		} else {
			return false;
		}
	}
	

	@Override
	public boolean checkRectCollision(int left, int top, int right, int bottom) {
		// Only the origin square counts for rectangles; the beam is never tested here.
		return Collisions.areRectsIntersecting(left, top, right, bottom,
				x - HALF_MIN_BOUNDS, y - HALF_MIN_BOUNDS,
				x + HALF_MIN_BOUNDS, y + HALF_MIN_BOUNDS);
	}

	@Override
	public Rect[] getBounds() {
		return bounds;
	}

	@Override
	public byte getType() {
		return MapObject.TYPE_LASER_SWEEP;
	}
}
