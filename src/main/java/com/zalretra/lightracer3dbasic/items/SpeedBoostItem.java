package com.zalretra.lightracer3dbasic.items;

import com.zalretra.lightracer3dbasic.GameResources;
import com.zalretra.lightracer3dbasic.Player;

/**
 * Speed Boost item.
 * 
 * Increases the speed of the player who picks it up.
 * 
 *
 */
public class SpeedBoostItem extends LightRacerItem
{
	private static final String TAG = "SpeedBoostItem";
	
	private static final int ANIMATION_DELAY = 100;
	
	public SpeedBoostItem(int tileX, int tileY, GameResources gameResources)
	{
		super(tileX, tileY, gameResources, null, ANIMATION_DELAY);
	}

	public SpeedBoostItem(int id)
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
		// Increase the speed of the player
		player.increaseSpeed();
		
		// Make them blink
		player.blink(5, 32);
	}

	/* (non-Javadoc)
	 * @see com.zalretra.lightracer3dbasic.items.LightRacerItem#getType()
	 */
	public byte getType()
	{
		// This type code lets the item kind be identified apart from the class.
		return TYPE_SPEED_BOOST;
	}

}
