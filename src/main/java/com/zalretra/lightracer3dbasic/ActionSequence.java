package com.zalretra.lightracer3dbasic;

/**
 * A base class for representing a series of actions that take place in
 * LightRacerWorld as time elapses.
 *
 */
public abstract class ActionSequence {
	/**
	 * Called once before updates to set up the sequence in the given world.
	 */
	public abstract void init(LightRacerGameThread glt, LightRacerWorld world);
	/**
	 * Called repeatedly as time passes to advance the sequence.
	 */
	public abstract void update(LightRacerGameThread glt, LightRacerWorld world);
	public abstract void release();
}
