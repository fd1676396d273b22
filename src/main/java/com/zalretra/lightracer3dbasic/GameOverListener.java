package com.zalretra.lightracer3dbasic;

/**
 * @brief implementors of this interface will be called back when the game is over.
 * 
 *
 */
public interface GameOverListener {
	/**
	 * This is invoked once the game has ended.
	 */
	public void gameOver();
}
