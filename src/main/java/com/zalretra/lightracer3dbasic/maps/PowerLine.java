/*
 * Models one electrified barrier segment on the map, centred on (x, y) and lying either
 * horizontally or vertically. Each call to update(LightRacerWorld) advances a timer-driven cycle:
 * NONE, then IDLE for a random wait, then CHARGING, then ZAPPING for a random time, then back to
 * NONE. The charge-up sound plays on entering CHARGING and a looping zap sound plays during
 * ZAPPING. Its collision area is the two end posts, and getBounds reports the full length while it
 * zaps. getNetworkObjectData and update(NetworkObjectData) carry the whole state in a fixed field
 * order, so that a client copy can mirror the server.
 */
package com.zalretra.lightracer3dbasic.maps;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.zalretra.lightracer3dbasic.Collisions;
import com.zalretra.lightracer3dbasic.GameResources;
import com.zalretra.lightracer3dbasic.LightRacerConstants;
import com.zalretra.lightracer3dbasic.LightRacerWorld;
import com.zalretra.lightracer3dbasic.multiplayer.NetworkObjectData;

public class PowerLine extends MapObject {
	static final int DATA_LENGTH = 15;
	private static final int MAX_ZAP_TIME = 2000;
	private static final int MIN_ZAP_TIME = 1000;
	private static final int MAX_ZAP_INTERVAL = 4000;
	private static final int MIN_ZAP_INTERVAL = 2000;
	private static final int CHARGE_TIME = 1000;
	
	public static byte ACTION_NONE = 0;
	public static byte ACTION_IDLE = 1;
	public static byte ACTION_CHARGING = 2;
	public static byte ACTION_ZAPPING = 3;
	
	/**
	 * Milliseconds between lightning animation frames.
	 */
	private static final byte LIGHTNING_ANIMATION_DELAY = 50;
	
	public static final int LIGHTNING_HALF_HEIGHT = 128;
	public static final int LIGHTNING_HALF_WIDTH = 24;
	public static final int MIN_BOUNDS = 30;
	public static final int HALF_MIN_BOUNDS = MIN_BOUNDS / 2;
	
	public short size;
	public boolean reverseOrientation;
	public boolean isVertical;
	public byte action;
	
	private GameResources gameResources;
	private NetworkObjectData netData;
	private Matrix reusableMatrix;
	public float lightningScale;
	public byte lightningFrame = -1;
	private byte lightningFrameAdvance = 0;


	private Rect[] normalBounds;
	private Rect[] zappingBounds;

	/**
	 * Stream id of the looping zap sound; -1 means no loop is playing.
	 */
	public int zapSoundStreamId = -1;
	
	/**
	 * Milliseconds left in the current phase, counted down by world.tickDelta.
	 */
	private short nextActionTimeLeft = 0;
	
	/**
	 * Client-side constructor; geometry and resources are not set up here, so
	 * update(NetworkObjectData) has to supply the fields.
	 */
	public PowerLine(int id) {
		this.id = id;
	}
	
	public PowerLine(int x, int y, int size, boolean isVertical, boolean reverseOrientation, GameResources gameResources) {
		super();
		id = ++nextId;
		
		this.x = (short)x;
		this.y = (short)y;
		this.size = (short)size;
		
		this.isVertical = isVertical;
		this.reverseOrientation = reverseOrientation;
		
		initialize(gameResources, null);
	}

	@Override
	public void initialize(GameResources gameResources, LightRacerWorld world) {
		this.gameResources = gameResources;
		
		// Maps the length beyond the end posts onto a scale factor; for size 230 this is 200 / 256
		// = 0.78125.
		lightningScale = (size - MIN_BOUNDS) / (float)256;
		
		action = ACTION_NONE;

		initBounds();
		
		reusableMatrix = new Matrix();
		
		isInitialized = true;
	}


	/**
	 * Builds the two bound sets once from x, y and size. For a vertical line at (200, 100) with
	 * size 230, halfSize is 115, giving end posts (185,-15,215,15) and (185,185,215,215) and a
	 * zapping strip of (185,-15,215,215).
	 */
	private void initBounds() {
		int halfSize = size / 2;
		int xi = x;
		int yi = y;
		
		normalBounds = new Rect[2];
		zappingBounds = new Rect[1];
		
		if (isVertical) {
			normalBounds[0] = new Rect(xi - HALF_MIN_BOUNDS, yi - halfSize, xi + HALF_MIN_BOUNDS, yi - halfSize + MIN_BOUNDS);
			normalBounds[1] = new Rect(xi - HALF_MIN_BOUNDS, yi + halfSize - MIN_BOUNDS, xi + HALF_MIN_BOUNDS, yi + halfSize);
			
			zappingBounds[0] = new Rect(xi - HALF_MIN_BOUNDS, yi - halfSize, xi + HALF_MIN_BOUNDS, yi + halfSize);
		} else {
			normalBounds[0] = new Rect(xi - halfSize, yi - HALF_MIN_BOUNDS, xi - halfSize + MIN_BOUNDS, yi + HALF_MIN_BOUNDS);
			normalBounds[1] = new Rect(xi + halfSize - MIN_BOUNDS, yi - HALF_MIN_BOUNDS, xi + halfSize, yi + HALF_MIN_BOUNDS);

			zappingBounds[0] = new Rect(xi - halfSize, yi - HALF_MIN_BOUNDS, xi + halfSize, yi + HALF_MIN_BOUNDS);
		}
	}

	@Override
	public byte getType() {
		return TYPE_POWER_LINE;
	}

	/**
	 * Tests only the end point (newX, newY). It uses the same rectangles as initBounds: the full
	 * strip while zapping, otherwise only the two 30x30 end posts.
	 */
	@Override
	public boolean checkCollision(int prevX, int prevY, int newX, int newY) {
		int halfSize = size / 2;
		int xi = x;
		int yi = y;

		if (action == ACTION_ZAPPING) {
			if (isVertical) {
				return Collisions.isPointInRect(newX, newY, xi - HALF_MIN_BOUNDS, yi - halfSize, xi + HALF_MIN_BOUNDS, yi + halfSize);
			} else {
				return Collisions.isPointInRect(newX, newY, xi - halfSize, yi - HALF_MIN_BOUNDS, xi + halfSize, yi + HALF_MIN_BOUNDS);
			}
		} else {
			if (isVertical) {
				if (Collisions.isPointInRect(newX, newY, xi - HALF_MIN_BOUNDS, yi - halfSize, xi + HALF_MIN_BOUNDS, yi - halfSize + MIN_BOUNDS)) return true;
				return Collisions.isPointInRect(newX, newY, xi - HALF_MIN_BOUNDS, yi + halfSize - MIN_BOUNDS, xi + HALF_MIN_BOUNDS, yi + halfSize);
			} else {
				if (Collisions.isPointInRect(newX, newY, xi - halfSize, yi - HALF_MIN_BOUNDS, xi - halfSize + MIN_BOUNDS, yi + HALF_MIN_BOUNDS)) return true;
				return Collisions.isPointInRect(newX, newY, xi + halfSize - MIN_BOUNDS, yi - HALF_MIN_BOUNDS, xi + halfSize, yi + HALF_MIN_BOUNDS);
			}
		}
	}


	@Override
	public boolean checkRectCollision(int rectLeft, int rectTop, int rectRight, int rectBottom) {
		int halfSize = size / 2;
		int xi = x;
		int yi = y;

		// Tests against the end posts in every action state.
		if (isVertical) {
			if (Collisions.areRectsIntersecting(rectLeft, rectTop, rectRight, rectBottom, xi - HALF_MIN_BOUNDS, yi - halfSize, xi + HALF_MIN_BOUNDS, yi - halfSize + MIN_BOUNDS)) return true;
			return Collisions.areRectsIntersecting(rectLeft, rectTop, rectRight, rectBottom, xi - HALF_MIN_BOUNDS, yi + halfSize - MIN_BOUNDS, xi + HALF_MIN_BOUNDS, yi + halfSize);
		} else {
			if (Collisions.areRectsIntersecting(rectLeft, rectTop, rectRight, rectBottom, xi - halfSize, yi - HALF_MIN_BOUNDS, xi - halfSize + MIN_BOUNDS, yi + HALF_MIN_BOUNDS)) return true;
			return Collisions.areRectsIntersecting(rectLeft, rectTop, rectRight, rectBottom, xi + halfSize - MIN_BOUNDS, yi - HALF_MIN_BOUNDS, xi + halfSize, yi + HALF_MIN_BOUNDS);
		}
	}

	@Override
	public void draw(Canvas canvas) {
	}



	@Override
	public void release() {
		gameResources = null;
		
		zappingBounds = null;
		normalBounds = null;
		
		reusableMatrix = null;
		netData = null;
	}

	
	@Override
	public void restartSound() {
		// Starts the sound again for whatever phase the line is currently in.
		if (action == ACTION_CHARGING) {
			gameResources.soundManager.playSound(LightRacerConstants.SOUND_CHARGE_UP);
		}
		if (action == ACTION_ZAPPING) {
			zapSoundStreamId = gameResources.soundManager.playLoopingSound(LightRacerConstants.SOUND_ZAP, -1);
		}
	}

	
	@Override
	public void update(LightRacerWorld world) {
		// Timers only run while the game is running; in any other state a playing zap loop is
		// stopped.
		if (world.gameState == LightRacerConstants.STATE_RUNNING) {
			
			nextActionTimeLeft -= world.tickDelta;
			
			// The timer starts at 0, so a fresh line becomes IDLE on its first running tick. The
			// wait is nextInt(2000) + 2000, which is 2000-3999 ms.
			if (action == ACTION_NONE && nextActionTimeLeft <= 0) {
				nextActionTimeLeft = (short) (LightRacerWorld.RNG.nextInt(MIN_ZAP_INTERVAL) + (MAX_ZAP_INTERVAL - MIN_ZAP_INTERVAL));
				action = ACTION_IDLE;
			}
			
			// Each check sets a new timer greater than 0, so at most one timed phase change
			// happens per tick, except that ZAPPING begins its animation in the same tick it is
			// entered.
			if (action == ACTION_IDLE && nextActionTimeLeft <= 0) {
				action = ACTION_CHARGING;
				nextActionTimeLeft = CHARGE_TIME;
				
				gameResources.soundManager.playSound(LightRacerConstants.SOUND_CHARGE_UP);
			}

			if (action == ACTION_CHARGING && nextActionTimeLeft <= 0) {
				action = ACTION_ZAPPING;
				// Zap length is nextInt(1000) + 1000, which is 1000-1999 ms.
				nextActionTimeLeft = (short) (LightRacerWorld.RNG.nextInt(MAX_ZAP_TIME - MIN_ZAP_TIME) + MIN_ZAP_TIME);
				
				zapSoundStreamId = gameResources.soundManager.playLoopingSound(LightRacerConstants.SOUND_ZAP, -1);
			}

			if (action == ACTION_ZAPPING) {
				if (nextActionTimeLeft <= 0) {
					// Resets the animation so the next zap starts again from frame -1. The loop
					// sound is stopped on the next tick by the non-zapping branch.
					lightningFrameAdvance = 0;
					lightningFrame = -1;
					
					action = ACTION_NONE;
				} else {
					// On the first zapping tick the advance is 0, so the frame moves from -1 to 0
					// at once. It then steps every 50 ms through frames 0-6 and wraps back to 0.
					lightningFrameAdvance -= world.tickDelta;
					
					if (lightningFrameAdvance <= 0) {
						lightningFrame++;
						if (lightningFrame > 6) lightningFrame = 0;
						
						lightningFrameAdvance = LIGHTNING_ANIMATION_DELAY;
					}
				}
			} else {
				// Stops any zap loop still playing once the line has left ZAPPING.
				if (zapSoundStreamId != -1) {
					gameResources.soundManager.stopLoopingSound(zapSoundStreamId);
					zapSoundStreamId = -1;
				}
			}
		} else {
			if (zapSoundStreamId != -1) {
				gameResources.soundManager.stopLoopingSound(zapSoundStreamId);
				zapSoundStreamId = -1;
			}
		}
	}

	
	@Override
	public Rect[] getBounds() {
		// Returns the internal arrays themselves, which PowerBox.getBounds copies element by
		// element.
		if (action == ACTION_ZAPPING) {
			return zappingBounds;
		} else {
			return normalBounds;
		}
	}

	
	@Override
	public NetworkObjectData getNetworkObjectData() {
		NetworkObjectData networkData;
		if (netData == null) {
			netData = new NetworkObjectData(NetworkObjectData.OBJECT_TYPE_MAP_OBJECT, id, DATA_LENGTH);
			networkData = netData;
		} else {
			netData.reset();
			networkData = netData;
		}
		
		// This field order must match update(NetworkObjectData) exactly.
		networkData.putShort(x);
		networkData.putShort(y);
		networkData.putBoolean(isAlive);
		networkData.putByte(action);
		networkData.putBoolean(isVertical);
		networkData.putBoolean(reverseOrientation);
		networkData.putShort(size);
		networkData.putByte(lightningFrame);
		networkData.putByte(lightningFrameAdvance);
		networkData.putShort(nextActionTimeLeft);
		
		return networkData;
	}

	
	@Override
	public void update(NetworkObjectData networkData) {
		// Reads the fields in the order that getNetworkObjectData writes them.
		x = networkData.getShort();
		y = networkData.getShort();
		isAlive = networkData.getBoolean();
		action = networkData.getByte();
		isVertical = networkData.getBoolean();
		reverseOrientation = networkData.getBoolean();
		size = networkData.getShort();
		lightningFrame = networkData.getByte();
		lightningFrameAdvance = networkData.getByte();
		nextActionTimeLeft = networkData.getShort();
	}
}
