package net.rbgrn.lightracer;

/**
 * Interface that components responsible for turning a player need to implement.
 *
 */
public interface PlayerInputSource {
	/**
	 * Call to get what direction the source wants to turn the player to next
	 */
	int getNextDirection();
	
	/**
	 * Attaches the source to the given player.
	 */
	void setPlayerAttached(Player player);

	/**
	 * Resets the source's internal state.
	 */
	void reset();
}
