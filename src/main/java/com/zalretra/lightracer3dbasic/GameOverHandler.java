package com.zalretra.lightracer3dbasic;

/**
 * @brief this interface is implemented by entities wishing to be notified about gameplay events.
 * 
 *
 */
public interface GameOverHandler {
	/**
	 * called when a solo game or speed trial ends
	 * 
	 * @param score the player's final score
	 * @param livesRemaining the number of lives the player has left
	 * @param level the level reached (the speed, in a speed trial)
	 * @param success true for a solo game finished with lives left, or for a speed trial past level 10 with lives not below -1
	 */
	void gameOver(int score, int livesRemaining, int level, boolean success);
	
	/**
	 * called when a multiplayer match ends
	 * 
	 * @param p1Score the final score of player 1
	 * @param p2Score the final score of player 2
	 * @param p3Score the final score of player 3
	 */
	void matchOver(int p1Score, int p2Score, int p3Score);
}
