package net.rbgrn.lightracer;

/**
 * An interface to handle what happens when a Player loses
 */
public interface GameOverHandler {
	/**
	 * Fired for a single player; matchOver below covers the whole match.
	 */
	public void gameOver(int playerId, int score, int place, boolean newHighScore);

	public void matchOver(int winnerId, int numRacers, int numTurns);
}
