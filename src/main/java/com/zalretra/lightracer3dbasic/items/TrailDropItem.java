package com.zalretra.lightracer3dbasic.items;

import com.zalretra.lightracer3dbasic.GameResources;
import com.zalretra.lightracer3dbasic.Player;

/**
 * Trail drop item
 * 
 * Makes the player who picks it up drop their trail.
 * 
 *
 */
public class TrailDropItem extends LightRacerItem
{
	private static final String TAG = "TrailDropItem";
	
	/**
	 * Half the delay of the other items, so this item animates twice as fast.
	 */
	private static final int ANIMATION_DELAY = 50;
	
	public TrailDropItem(int tileX, int tileY, GameResources gameResources)
	{
		super(tileX, tileY, gameResources, null, ANIMATION_DELAY);
	}
	
	public TrailDropItem(int id)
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
		// Drop the player's trail
		player.dropTrail();
	}

	/* (non-Javadoc)
	 * @see com.zalretra.lightracer3dbasic.items.LightRacerItem#getType()
	 */
	public byte getType()
	{
		// This type code lets the item kind be identified apart from the class.
		return TYPE_TRAIL_DROP;
	}
}
