package net.rbgrn.lightracer.multiplayer;

/**
 * Events of a RealtimeNetworkHost. Called on the host's network threads.
 */
public interface RTHostCallback {
	/**
	 * Every joined client has been heard from, so the match can start.
	 */
	void allClientsConnected();

	/**
	 * The client playing the given player number left or has not been heard from for too long.
	 */
	void connectionLost(int playerNumber);
}
