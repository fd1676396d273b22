/*
 * Builds a square obstacle out of four PowerLine objects, one per edge, and acts for them as a
 * single map object. Collision checks, per-tick updates, sound restarts and release are each
 * passed on to the four lines in array order. getBounds concatenates their current rectangles into
 * one reused array. For networking, the server packs the four lines' data blocks into one buffer
 * in index order. The client-side update(NetworkObjectData) unpacks them in that same order,
 * creating lines and per-line buffers on first use.
 */
package com.zalretra.lightracer3dbasic.maps;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.zalretra.lightracer3dbasic.GameResources;
import com.zalretra.lightracer3dbasic.LightRacerWorld;
import com.zalretra.lightracer3dbasic.multiplayer.NetworkObjectData;

public class PowerBox extends MapObject {
	/**
	 * One PowerLine block for each of the four edges.
	 */
	private static final int DATA_LENGTH = 4 * PowerLine.DATA_LENGTH;
	
	public PowerLine[] powerLines = new PowerLine[4];
	
	/**
	 * Reused result for getBounds; 8 slots is enough because each line reports at most two
	 * rectangles.
	 */
	private Rect[] allBoundsRect = new Rect[8];

	private NetworkObjectData netData;
	
	/**
	 * Per-line scratch buffers used on the client while splitting an incoming box buffer.
	 */
	private NetworkObjectData[] powerLineNetData = new NetworkObjectData[4];
	
	
	/**
	 * Constructor used to create client objects
	 */
	public PowerBox(int id) {
		this.id = id;
	}
	
	public PowerBox(int x, int y, int height, LightRacerWorld world, GameResources gameResources) {
		id = ++nextId;
		
		// the box is square: width equals height
		int width = (int)(height * (440.0F / 440.0F));
		
		powerLines[0] = new PowerLine(x, y - height / 2, width + 2 * PowerLine.HALF_MIN_BOUNDS, false, false, gameResources);
		powerLines[1] = new PowerLine(x + width / 2, y, height + 2 * PowerLine.HALF_MIN_BOUNDS, true, false, gameResources);
		powerLines[2] = new PowerLine(x, y + height / 2, width + 2 * PowerLine.HALF_MIN_BOUNDS, false, true, gameResources);
		powerLines[3] = new PowerLine(x - width / 2, y, height + 2 * PowerLine.HALF_MIN_BOUNDS, true, true, gameResources);
		
		initialize(gameResources, world);
	}


	@Override
	public void initialize(GameResources gameResources, LightRacerWorld world) {
		isInitialized = true;
		
		// Skips lines that are already initialized, so calling this again does not rebuild their
		// bounds or matrices.
		if (!powerLines[0].isInitialized) powerLines[0].initialize(gameResources, world);
		if (!powerLines[1].isInitialized) powerLines[1].initialize(gameResources, world);
		if (!powerLines[2].isInitialized) powerLines[2].initialize(gameResources, world);
		if (!powerLines[3].isInitialized) powerLines[3].initialize(gameResources, world);
	}

	@Override
	public byte getType() {
		return TYPE_POWER_BOX;
	}

	@Override
	public boolean checkCollision(int prevX, int prevY, int newX, int newY) {
		// Returns on the first line that reports a hit.
		for (PowerLine pl : powerLines) {
			if (pl.checkCollision(prevX, prevY, newX, newY)) return true;
		}
		
		return false;
	}

	@Override
	public boolean checkRectCollision(int rectLeft, int rectTop, int rectRight, int rectBottom) {
		for (PowerLine pl : powerLines) {
			if (pl.checkRectCollision(rectLeft, rectTop, rectRight, rectBottom)) return true;
		}
		
		return false;
	}

	@Override
	public void draw(Canvas canvas) {
		for (PowerLine pl : powerLines) {
			if (pl.action == PowerLine.ACTION_NONE || pl.action == PowerLine.ACTION_IDLE) {
				
			}
		}

		for (PowerLine pl : powerLines) {
			if (pl.action == PowerLine.ACTION_CHARGING || pl.action == PowerLine.ACTION_ZAPPING) {
				
			}
		}

		for (PowerLine pl : powerLines) {
			if (pl.action == PowerLine.ACTION_CHARGING || pl.action == PowerLine.ACTION_ZAPPING) {
				
			}
		}
	}



	@Override
	public void release() {
		if (powerLines != null) {
			for (PowerLine pl : powerLines) {
				pl.release();
			}
		}

		allBoundsRect = null;
		netData = null;
	}

	@Override
	public void restartSound() {
		for (PowerLine pl : powerLines) {
			pl.restartSound();
		}
	}


	@Override
	public void update(LightRacerWorld world) {
		for (PowerLine pl : powerLines) {
			pl.update(world);
		}
	}

	@Override
	public Rect[] getBounds() {
		// The returned array may be allBoundsRect itself, so its contents change on the next call
		// and callers should not keep it.
		Rect[] ret = allBoundsRect;
		
		int index = 0;
		
		int numPL = powerLines.length;
		for (int i = 0; i < numPL; i++) {
			Rect[] plr = powerLines[i].getBounds();
			
			int numR = plr.length;
			// Idle lines report two end-post rectangles and zapping lines report one full strip,
			// so four idle lines fill all 8 slots; with one line zapping only 7 are filled and a
			// trimmed copy is returned.
			for (int j = 0; j < numR; j++) {
				ret[index + j] = plr[j];
			}

			index += numR;
		}
		
		if (index != ret.length) {
			Rect[] newRet = new Rect[index];
			System.arraycopy(ret,  0, newRet, 0, index);
			return newRet;
		} else {
			return ret;
		}
	}

	
	@Override
	public NetworkObjectData getNetworkObjectData() {
		NetworkObjectData networkData;
		if (netData == null) {
			// The box buffer holds four PowerLine blocks back to back, and each line's block
			// length must match PowerLine.DATA_LENGTH.
			netData = new NetworkObjectData(NetworkObjectData.OBJECT_TYPE_MAP_OBJECT, id, DATA_LENGTH);
			networkData = netData;
		} else {
			netData.reset();
			networkData = netData;
		}

		for (PowerLine pl : powerLines) {
			networkData.putByteArray(pl.getNetworkObjectData().objectData, PowerLine.DATA_LENGTH);
		}

		return networkData;
	}


	@Override
	public void update(NetworkObjectData networkData) {
		PowerLine[] powerLines = this.powerLines;
		NetworkObjectData[] powerLineNetData = this.powerLineNetData;
		
		// Reads the four blocks in the order getNetworkObjectData wrote them; each line takes its
		// index as its id when it is created here.
		for (int i = 0; i < 4; i++) {
			PowerLine pline = powerLines[i];
			if (pline == null) {
				pline = new PowerLine(i);
				powerLines[i] = pline;
			}

			NetworkObjectData plNetData = powerLineNetData[i];
			if (plNetData == null) {
				plNetData = new NetworkObjectData(NetworkObjectData.OBJECT_TYPE_MAP_OBJECT, i, PowerLine.DATA_LENGTH);
				powerLineNetData[i] = plNetData;
			}
			
			// Resets the scratch buffer before it is refilled, so the line reads its fields from
			// the start of the fresh block.
			plNetData.reset();
			networkData.getByteArray(plNetData.objectData, PowerLine.DATA_LENGTH);
			
			pline.update(plNetData);
		}
	}
}
