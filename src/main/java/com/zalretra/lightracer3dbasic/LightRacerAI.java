package com.zalretra.lightracer3dbasic;

import android.graphics.Canvas;

/**
 * A LightRacerAI object is one that helps a LightRacerAIPlayer analyze
 * the world and find a potential path
 */
public interface LightRacerAI extends PlayerInputSource {
	
	/**
	 * This method should analyze the data in the world and direction of movement for the specified
	 * player and determine a path to take.
	 * @param player The player to analyze
	 * @param world The world to analyze
	 */
	public void update(Player player, LightRacerWorld world);
	
	/**
	 * Analyzes a player for collision avoidance not based on walls, only on other players' trails
	 * @param player The player to analyze
	 * @param world The world to analyze
	 */
	public void updateSmartAvoidance(Player player, LightRacerWorld world);

	/**
	 * Draws debug information
	 * @param canvas The canvas
	 */
	public void drawDebug(Canvas canvas);
	
	/**
	 * Call this method to release this object
	 */
	public void release();
	
}
