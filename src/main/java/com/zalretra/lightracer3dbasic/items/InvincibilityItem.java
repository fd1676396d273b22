/*
 * A pickup that makes the player who crosses it invincible. The base LightRacerItem detects the
 * crossing, marks the item picked up and calls doCollision here. doCollision then raises the
 * player's invincibility count and starts invincibility for a fixed time. No animation frames are
 * passed to the base.
 */
package com.zalretra.lightracer3dbasic.items;

import com.zalretra.lightracer3dbasic.GameResources;
import com.zalretra.lightracer3dbasic.LightRacerConstants;
import com.zalretra.lightracer3dbasic.Player;

/**
 * Invincibility item.
 * 
 * Makes the player who picks it up invincible for a while.
 * 
 *
 */
public class InvincibilityItem extends LightRacerItem
{
	private static final String TAG = "InvincibilityItem";
	
	private static final int ANIMATION_DELAY = 100;
		
	public InvincibilityItem(int tileX, int tileY, GameResources gameResources)
	{
		super(tileX, tileY, gameResources, null, ANIMATION_DELAY);
	}
	
	/**
	 * Leaves the item uninitialized, so initialize(gameResources) must be called before update,
	 * which plays its pickup sound through gameResources.
	 */
	public InvincibilityItem(int id)
	{
		super(id);
	}

	
	/* (non-Javadoc)
	 * @see com.zalretra.lightracer3dbasic.items.LightRacerItem#initialize(com.zalretra.lightracer3dbasic.GameResources)
	 */
	public void initialize(GameResources gameResources)
	{
		super.initialize(gameResources, null, ANIMATION_DELAY);
	}

	/* (non-Javadoc)
	 * @see com.zalretra.lightracer3dbasic.items.LightRacerItem#doCollision(com.zalretra.lightracer3dbasic.Player)
	 */
	protected void doCollision(Player player)
	{
		// Go invincible
		player.invincibilityCount++;
		// Runs once per item, since the base sets pickedUp before calling this and then stops
		// checking later players.
		player.goInvincible(LightRacerConstants.INVINCIBILITY_TIME);
	}

	/* (non-Javadoc)
	 * @see com.zalretra.lightracer3dbasic.items.LightRacerItem#getType()
	 */
	public byte getType()
	{
		return TYPE_INVINCIBILITY;
	}
}
