package com.zalretra.lightracer3dbasic;

/**
 * Represents a source of sprite player direction input.
 */
public interface PlayerInputSource {
	
	/**
	 * Signals this object that it is attached to a player.
	 * 
	 * @param player the player to attach to
	 */
	public void setPlayerAttached(Player player);
	
	/**
	 * Retrieve the next direction to set to the player.
	 * 
	 * @return the next direction
	 */
	public int getNextDirection();
	
	/**
	 * Reset any states of this input source.
	 */
	public void reset();
}
