package net.rbgrn.lightracer;

/**
 * An interface to handle what happens when a Player loses
 */
public interface GameOverHandler {
	/**
	 * Fired for a single player; matchOver below covers the whole match.
	 */
	public void gameOver(int score, int livesRemaining, int speed, boolean success);

	public void matchOver(int p1Score, int p2Score, int p3Score);
}
