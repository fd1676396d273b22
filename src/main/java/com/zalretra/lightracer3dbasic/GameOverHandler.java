package com.zalretra.lightracer3dbasic;

/**
 * @brief this interface is implemented by entities wishing to be notified about gameplay events.
 * 
 *
 */
public interface GameOverHandler {
	/**
	 * called when one player crashes into the wall or another player
	 * 
	 * @param winnerPlayerId id of the winning player
	 * @param loserPlayerId id of the losing player
	 * @param message the ROUND_OVER_* message specifying why the round is over
	 * @param restart flag that indicates whether the map should be re-loaded and the current round restarted
	 */
	void gameOver(int winnerPlayerId, int loserPlayerId, int message, boolean restart);
	
	/**
	 * called when one player has won enough rounds to win the game
	 * 
	 * @param playerId the id of the player who won the match
	 * @param curRound the current round
	 * @param scoreLimit the number of rounds needed to win
	 */
	void matchOver(int playerId, int curRound, int scoreLimit);
}
