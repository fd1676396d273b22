/*
 * Plays a screen-wide explosion burst as a map object that takes part in no collisions and sends
 * no network data. It places count points at random spots in the world, and each point waits a
 * random delay under 2000 ms before stepping through 16 frames at 50 ms per frame. The first frame
 * to start also starts a looping short-explosion sound, and a 2000 ms timer then stops that loop
 * and plays SOUND_EXPLOSION. update(LightRacerWorld) drives all of this state, while release nulls
 * the arrays, so update must not run after release.
 */
package com.zalretra.lightracer3dbasic.maps;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.zalretra.lightracer3dbasic.Coordinate;
import com.zalretra.lightracer3dbasic.GameResources;
import com.zalretra.lightracer3dbasic.LightRacerConstants;
import com.zalretra.lightracer3dbasic.LightRacerWorld;
import com.zalretra.lightracer3dbasic.SoundManager;
import com.zalretra.lightracer3dbasic.multiplayer.NetworkObjectData;

public class BigExplosion extends MapObject {
	private static final int EXPLOSION_COUNT = 30;
	private static final int MAX_TIME = 2000;
	/**
	 * Public and read only by initialize, so a new value takes effect only when initialize runs
	 * again.
	 */
	public int count = EXPLOSION_COUNT;
	public Coordinate[] locations;
	/**
	 * A value of -1 means the point has not started or has finished; 0 to 15 is the frame that
	 * update has advanced it to.
	 */
	public byte[] curFrames;
	private short[] nextFrameTimes;
	private boolean[] finished;
	private GameResources gameResources;
	private int explFramesLength;
	private int soundLoopTimeLeft;
	private int soundStreamId = -1;
	private boolean soundLoopDone = false;
	
	public BigExplosion(GameResources gameResources, LightRacerWorld world) {
		initialize(gameResources, world);
	}

	@Override
	public NetworkObjectData getNetworkObjectData() {
		return null;
	}

	@Override
	public void initialize(GameResources gameResources,	LightRacerWorld world) {
		this.gameResources = gameResources;
		// Each point runs 16 frames, which at 50 ms each is 800 ms after its start delay.
		explFramesLength = 16;
		int count = this.count;
		locations = new Coordinate[count];
		nextFrameTimes = new short[count];
		curFrames = new byte[count];
		finished = new boolean[count];
		for (int i = 0; i < count; i++) {
			locations[i] = new Coordinate(LightRacerWorld.RNG.nextInt(LightRacerWorld.width), 
				LightRacerWorld.RNG.nextInt(LightRacerWorld.height));
			// The start delay in ms is 0 to 1999, which fits in a short.
			nextFrameTimes[i] = (short)(LightRacerWorld.RNG.nextInt(MAX_TIME)); 
			curFrames[i] = -1;
			finished[i] = false;
		}
		soundLoopTimeLeft = MAX_TIME;
	}

	@Override
	public void release() {
		gameResources = null;
		locations = null;
		nextFrameTimes = null;
		curFrames = null;
		finished = null;
	}

	@Override
	public boolean checkCollision(int lastX, int lastY, int curX, int curY) {
		return false;
	}

	@Override
	public boolean checkRectCollision(int left, int top, int right, int bottom) {
		return false;
	}

	@Override
	public Rect[] getBounds() {
		return null;
	}

	@Override
	public byte getType() {
		return 0;
	}

	@Override
	public void update(NetworkObjectData data) {
	}

	@Override
	public void update(LightRacerWorld world) {
		int count = this.count;
		short[] nextFrameTimes = this.nextFrameTimes;
		byte[] curFrames = this.curFrames;
		boolean[] finished = this.finished;
		long tickDelta = world.tickDelta;
		int explFramesLength = this.explFramesLength;
		SoundManager soundMgr = gameResources.soundManager;
		for (int i = 0; i < count; i++) {
			if (!finished[i]) {
				// tickDelta is a long, and the compound assignment narrows the result back to a
				// short.
				nextFrameTimes[i] -= tickDelta;
				if (nextFrameTimes[i] <= 0) {
					curFrames[i]++;
					// The first point to reach frame 0 starts the looping sound, and the
					// soundStreamId and soundLoopDone checks keep any other point from starting a
					// second stream.
					if (curFrames[i] == 0 && soundStreamId == -1 && !soundLoopDone) {
						soundStreamId = soundMgr.playLoopingSound(LightRacerConstants.SOUND_SHORT_EXPLOSION, -1);
					}
					// For example, after frame 15 the increment gives 16, so the slot goes back to
					// -1 and is marked finished, and later ticks skip it.
					if (curFrames[i] == explFramesLength) {
						curFrames[i] = -1;
						finished[i] = true;
					} else
						nextFrameTimes[i] = 50;
				}
			}
		}
		soundLoopTimeLeft -= tickDelta;
		// The loop runs for about MAX_TIME ms overall. soundLoopDone is set only when a stream was
		// actually stopped, and once set it keeps this branch from running on later ticks.
		if (soundLoopTimeLeft < 0 && !soundLoopDone) {
			if (soundStreamId != -1) {
				soundMgr.stopLoopingSound(soundStreamId);
				soundLoopDone = true;
			}
			
			soundMgr.playSound(LightRacerConstants.SOUND_EXPLOSION);
		}
	}

	@Override
	public void restartSound() {
	}
	
	@Override
	public void draw(Canvas canvas) {
	}

}
