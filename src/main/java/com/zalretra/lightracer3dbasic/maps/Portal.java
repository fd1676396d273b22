/*
 * Wraps players across opposite edges of the playfield through a gap of size units centered on
 * position. A vertical portal links the top and bottom strips over that range of x, and a
 * horizontal one links the left and right strips over that range of y. Each tick, update checks
 * every player and warps anyone inside a strip to just inside the opposite strip, at a random spot
 * in the gap and with a fixed heading per side. checkRectCollision reports overlap with either
 * strip, and the network methods carry position, size and orientation.
 */
package com.zalretra.lightracer3dbasic.maps;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.zalretra.lightracer3dbasic.Collisions;
import com.zalretra.lightracer3dbasic.GameResources;
import com.zalretra.lightracer3dbasic.LightRacerConstants;
import com.zalretra.lightracer3dbasic.LightRacerWorld;
import com.zalretra.lightracer3dbasic.Player;
import com.zalretra.lightracer3dbasic.multiplayer.NetworkObjectData;

public class Portal extends MapObject {
	/**
	 * Four shorts (x, y, position, size) plus two booleans make 8+2 = 10 bytes if each boolean
	 * takes one byte.
	 */
	private static final int DATA_LENGTH = 10;
	private GameResources gameResources;
	private NetworkObjectData netData;
	public boolean isVertical;
	public short position;
	public short size;
	/**
	 * Sprite stretch factor; for example, a size of 50 gives 50/100 = 0.5.
	 */
	public float scale;
	public static final int SPRITE_WIDTH = 100;
	public static final int HALF_SPRITE_WIDTH = SPRITE_WIDTH/2;
	public static final int SPRITE_HEIGHT = 15;
	public static final int HALF_SPRITE_HEIGHT = SPRITE_HEIGHT/2;

	
	/**
	 * Builds a shell holding only the id, for a copy that update(NetworkObjectData) fills in
	 * later.
	 */
	public Portal(int id) {
		this.id = id;
	}
	
	public Portal(int position, int size, boolean isVertical, 
			LightRacerWorld world, GameResources gameResources) {
		this.id = ++nextId;
		this.position = (short)position;
		this.size = (short)size;
		this.isVertical = isVertical;
		initialize(gameResources, world);
	}
	
	@Override
	public void initialize(GameResources gameResources, LightRacerWorld world) {
		this.gameResources = gameResources;
		scale = size/(float)SPRITE_WIDTH;
		isInitialized = true;
	}
	
	@Override
	public void update(LightRacerWorld world) {
		Player[] players = world.players;
		int playersLength = players.length;
		int size = this.size;
		for (int i = 0; i < playersLength; i++) {
			Player player = players[i];
			int px = player.x;
			int py = player.y;
			if (isVertical) {
				// For example, position 200 and size 40 give the range 180 to 220, both ends
				// inclusive, so a player at (190, 10) is warped to x = 180 plus 0 to 39 and y =
				// 423. size must be positive, because Random.nextInt(size) throws otherwise.
				final int left = (position - size/2);
				final int right = left + size;
				final int topPortalBottom = 16;
				final int bottomPortalTop = 424;
				if (px >= left && px <= right) {
					// The landing rows 423 and 17 are not past the strip edges 424 and 16, so the
					// warped player does not trigger the opposite strip on the next tick and
					// bounce straight back.
					if (py < topPortalBottom) {
						player.warp(left + LightRacerWorld.RNG.nextInt(size), bottomPortalTop - 1,
								LightRacerConstants.NORTH);
					} else if (py > bottomPortalTop) {
						player.warp(left + LightRacerWorld.RNG.nextInt(size), topPortalBottom + 1, 
								LightRacerConstants.SOUTH);
					}
				}
			} else {
				// This is the same rule as the vertical case with x and y swapped: left strips
				// below 16 and right strips above 424.
				final int top = (position - size/2);
				final int bottom = top + size;
				final int leftPortalRight = 16;
				final int rightPortalLeft = 424;
				if (py >= top && py <= bottom) {
					if (px < leftPortalRight) {
						player.warp(rightPortalLeft - 1, top + LightRacerWorld.RNG.nextInt(size), 
								LightRacerConstants.WEST);
					} else if (px > rightPortalLeft) {
						player.warp(leftPortalRight + 1, top + LightRacerWorld.RNG.nextInt(size),
								LightRacerConstants.EAST);
					}
				}
			}
		}
	}

	@Override
	public NetworkObjectData getNetworkObjectData() {
		NetworkObjectData netData = this.netData;
		if (netData == null) {
			// The buffer is reused in the same way as in LaserSweep, but it is tagged with the
			// generic map-object type rather than TYPE_PORTAL.
			this.netData = new NetworkObjectData(NetworkObjectData.OBJECT_TYPE_MAP_OBJECT, id, DATA_LENGTH);
			netData = this.netData;
		} else {
			netData.reset();
		}
		// Writes the fields in the order that update(NetworkObjectData) reads them.
		netData.putShort(x);
		netData.putShort(y);
		netData.putBoolean(isAlive);
		netData.putShort(position);
		netData.putShort(size);
		netData.putBoolean(isVertical);
		return netData;
	}

	@Override
	public boolean checkCollision(int lastX, int lastY, int curX, int curY) {
		// Portals never report a point collision, so passing through a gap is handled only by the
		// warp in update.
		return false;
	}
	
	@Override
	public boolean checkRectCollision(int left, int top, int right, int bottom) {
		if (isVertical) {
			final int size = this.size;
			final int portalLeft = (position - size/2);
			final int portalRight = portalLeft + size;
			final int topPortalBottom = 16;
			final int bottomPortalTop = 424;
			// The strips span 1 to 16 and 424 to 439 on the axis the portal links, over the
			// portal's range on the other axis.
			if (Collisions.areRectsIntersecting(left, top, right, bottom, portalLeft, 1, portalRight, topPortalBottom)) {
				return true;
			}
			if (Collisions.areRectsIntersecting(left, top, right, bottom, portalLeft, bottomPortalTop, 
					portalRight, 439)) {
				return true;
			}
		} else {
			final int size = this.size;
			final int portalTop = (position - size/2);
			final int portalBottom = portalTop + size;
			final int leftPortalRight = 16;
			final int rightPortalLeft = 424;
			if (Collisions.areRectsIntersecting(left, top, right, bottom, 1, portalTop, leftPortalRight, portalBottom)) {
				return true;
			}
			if (Collisions.areRectsIntersecting(left, top, right, bottom, rightPortalLeft, portalTop, 
					439, portalBottom)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void update(NetworkObjectData data) {
		// Reads the fields in exactly the order getNetworkObjectData writes them.
		x = data.getShort();
		y = data.getShort();
		isAlive = data.getBoolean();
		position = data.getShort();
		size = data.getShort();
		isVertical = data.getBoolean();
	}

	@Override
	public void restartSound() {
	}

	@Override
	public void release() {
		gameResources = null;
		netData = null;
	}

	@Override
	public void draw(Canvas canvas) {
	}

	@Override
	public Rect[] getBounds() {
		// There are no bounds to return, so callers must handle null.
		return null;
	}

	@Override
	public byte getType() {
		return TYPE_PORTAL;
	}
}
