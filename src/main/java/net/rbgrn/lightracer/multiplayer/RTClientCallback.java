package net.rbgrn.lightracer.multiplayer;

/**
 * Events of a RealtimeNetworkClient. Called on the client's network threads.
 */
public interface RTClientCallback {
	/**
	 * The first world data from the host has arrived.
	 */
	void connected();

	/**
	 * The host has not sent world data for too long.
	 */
	void connectionLost();
}
