package net.rbgrn.lightracer;

/**
 * An interface for game over behavior for the main view
 */
public interface GameOverListener {
	/**
	 * This method is fired when the gameOver condition has been met, whatever that may be
	 */
	public void gameOver();
}
