package com.zalretra.lightracer3dbasic.items;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.zalretra.lightracer3dbasic.GameObject;
import com.zalretra.lightracer3dbasic.GameResources;
import com.zalretra.lightracer3dbasic.LightRacerConstants;
import com.zalretra.lightracer3dbasic.LightRacerWorld;
import com.zalretra.lightracer3dbasic.Player;
import com.zalretra.lightracer3dbasic.multiplayer.NetworkObjectData;

/**
 * This is the base class to all the items that can be picked up during the game.
 * 
 *
 */
public abstract class LightRacerItem extends GameObject
{
	private static final String TAG = "LightRacerItem";

	/**
	 * Five bytes covers the serialized state: two shorts for x and y plus one boolean.
	 */
	private static final int MAX_DATA_LENGTH = 5;
	
	protected GameResources gameResources;
		
	private short nextAnimationFrameTimeLeft = 0;
	private int curAnimationFrameNumber = 0;
	
	private boolean playedSound = false;
	private boolean pickedUp;

	private Bitmap[] frames;
	
	private int width;
	private int height;
	private int halfWidth;
	private int halfHeight;
	private int animationDelay;
	
	private NetworkObjectData netData;
	
	public static final byte TYPE_INVINCIBILITY = 1;	// Invincibility Item
	public static final byte TYPE_SPEED_BOOST = 2;		// Speed Boost Item
	public static final byte TYPE_TRAIL_DROP = 3;		// Trail Drop Item

	
	/**
	 * Keeps the given id instead of taking one from nextId, so ids stay aligned across machines;
	 * isInitialized stays false until initialize runs.
	 */
	protected LightRacerItem(int id)
	{
		this.id = id;
		
		isInitialized = false;
	}
	
	/**
	 * Build an item at the given position.
	 * 
	 * @param tileX the X coordinate of the item to create.
	 * @param tileY the Y coordinate of the item to create.
	 * @param gameResources the game resources object
	 */
	protected LightRacerItem(int tileX, int tileY, GameResources gameResources, Bitmap[] frames, int animationDelay)
	{
		// Generate an ID
		id = ++nextId;
		
		// Coordinates are narrowed to short, so tile values outside the short range wrap.
		x = (short) tileX;
		y = (short) tileY;
		
		// Runs the protected three-argument initialize directly, not the subclass's one-argument
		// override.
		initialize(gameResources, frames, animationDelay);
	}
	
	protected void initialize(GameResources gameResources, Bitmap[] frames, int animationDelay)
	{
		isAlive = true;
		
		this.gameResources = gameResources;
				
		this.frames = frames;
		
		// Fixed 20x20 size gives half extents of 10, so with the 5 padding the pickup box reaches
		// 15 each way from the centre.
		width = LightRacerConstants.ITEM_SIZE;
		height = LightRacerConstants.ITEM_SIZE;
		
		halfWidth = width / 2;
		halfHeight = height / 2;

		this.animationDelay = animationDelay;
		
		isInitialized = true;
		
		Log.d(TAG, "Item Initialized");
	}
	
	/**
	 * @return the type of the item.
	 */
	public abstract byte getType();
	public abstract void initialize(GameResources gameResources);
	protected abstract void doCollision(Player player);
	
	/* (non-Javadoc)
	 * @see com.zalretra.lightracer3dbasic.GameObject#checkCollision(int, int, int, int)
	 */
	public boolean checkCollision(int x1, int y1, int x2, int y2)
	{
		// Items never block movement; pickups are detected only in checkCollisions.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zalretra.lightracer3dbasic.GameObject#checkRectCollision(int, int, int, int)
	 */
	public boolean checkRectCollision(int left, int top, int right, int bottom)
	{
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.zalretra.lightracer3dbasic.GameObject#release()
	 */
	public void release()
	{
		gameResources = null;
	}
	
	/* (non-Javadoc)
	 * @see com.zalretra.lightracer3dbasic.GameObject#restartSound()
	 */
	public void restartSound()
	{
		
	}
	
	/**
	 * Check for pickups and update animation and sound state.
	 * 
	 * @param world
	 */
	public void update(LightRacerWorld world)
	{
		// Check for collision
		checkCollisions(world);
		
		// Update animation state
		updateAnimation(world);
		
		// Update sound state
		updateSound(world);		
	}
	
	/**
	 * Picks the item up when a player's last move crossed an edge of its padded bounding box.
	 * 
	 * @param world
	 */
	private void checkCollisions(LightRacerWorld world)
	{
		// Box edges are padded by 5 beyond the half size; an item at y=100 gives top 85 and bottom
		// 115.
		int top = y - halfHeight - LightRacerConstants.PLAYER_ITEM_TOUCH_PADDING;
		int bottom = y + halfHeight + LightRacerConstants.PLAYER_ITEM_TOUCH_PADDING;
		int left = x - halfWidth - LightRacerConstants.PLAYER_ITEM_TOUCH_PADDING;
		int right = x + halfWidth + LightRacerConstants.PLAYER_ITEM_TOUCH_PADDING;
		
		Player[] players = world.players;
		
		// Once picked up, the item is skipped for the remaining players.
		for (int i = 0; i < players.length && !pickedUp; i++)
		{
			Player player = players[i];
			
			int xLast = player.lastX;
			int yLast = player.lastY;
			
			int xCur = player.x;
			int yCur = player.y;
			
			// Only straight moves count: a player whose x and y both changed in one step is never
			// tested.
			if (xCur == xLast)
			{
				if (xCur >= left && xCur <= right)
				{
					// Crossing is tested only at the top and bottom edges, so a move that starts
					// and ends inside the box does not pick the item up.
					if (
							(yLast >= bottom && yCur < bottom) ||
							(yCur > top && yLast <= top)
						)
					{
						collide(player);
					}
				}
			}
			else if(yCur == yLast)
			{
				if (yCur >= top && yCur <= bottom)
				{
					// Same edge-crossing rule on the horizontal axis, using the left and right
					// edges.
					if (
							(xLast >= right && xCur < right) ||
							(xCur > left && xLast <= left)
						)
					{
						collide(player);
					}
				}
			}
		}
	}

	private void collide(Player player)
	{
		Log.d(TAG, "Collision with player " + player.number);
		
		// Marks the item dead before the subclass effect runs; pickedUp drives the one-time sound
		// in updateSound.
		isAlive = false;
		pickedUp = true;
		
		player.itemPickupCount++;
		
		doCollision(player);
	}

	private void updateAnimation(LightRacerWorld world)
	{
	}

	private void updateSound(LightRacerWorld world)
	{
		// playedSound keeps the pickup sound and vibration to a single play, even across later
		// updates.
		if (pickedUp && !playedSound)
		{
			// Play item pickup sound
			gameResources.soundManager.playSound(LightRacerConstants.SOUND_POWER_UP);
			gameResources.vibrationManager.itemPickup();
			
			playedSound = true;
		}
	}

	/* (non-Javadoc)
	 * @see com.zalretra.lightracer3dbasic.GameObject#draw(android.graphics.Canvas)
	 */
	public void draw(Canvas canvas)
	{
	}

	/* (non-Javadoc)
	 * @see com.zalretra.lightracer3dbasic.GameObject#getNetworkObjectData()
	 */
	public NetworkObjectData getNetworkObjectData()
	{
		if (netData == null)
		{
			// The object is created once and reused through reset, so the returned data is
			// overwritten on the next call.
			netData = new NetworkObjectData(NetworkObjectData.OBJECT_TYPE_ITEM, id, MAX_DATA_LENGTH);
		}
		else
		{
			netData.reset();
		}
		
		// Building the data using the putters in the object
		netData.putShort(x);
		netData.putShort(y);
		netData.putBoolean(isAlive);
		
		return netData;
	}

	/* (non-Javadoc)
	 * @see com.zalretra.lightracer3dbasic.GameObject#update(com.zalretra.lightracer3dbasic.multiplayer.NetworkObjectData)
	 */
	public void update(NetworkObjectData data)
	{
		// Reads fields in the same order getNetworkObjectData writes them.
		x = data.getShort();
		y = data.getShort();
		isAlive = data.getBoolean();
	}
}
