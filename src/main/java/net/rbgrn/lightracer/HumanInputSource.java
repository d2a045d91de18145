/*
 * Holds the direction chosen by a local player and, when a network client is attached, also sends
 * each new direction over the network.
 */
package net.rbgrn.lightracer;

import net.rbgrn.lightracer.multiplayer.RealtimeNetworkClient;

public class HumanInputSource implements PlayerInputSource
{
	private int nextDirection;
	private RealtimeNetworkClient netClient;
	public Player playerAttached;
		
	public HumanInputSource()
	{
		reset();
	}
	
	public HumanInputSource(RealtimeNetworkClient netClient)
	{
		this.netClient = netClient;
		reset();
	}
	
	public void setRealtimeNetworkClient(RealtimeNetworkClient netClient)
	{
		this.netClient = netClient;
	}
	
	public int getNextDirection()
	{
		return nextDirection;
	}
	
	/**
	 * Method used for setting the next direction
	 */
	public void setNextDirection(int direction)
	{
		nextDirection = direction;
		// With no network client the direction is only stored locally.
		if (netClient != null)
		{
			netClient.sendNextDirection(direction);
		}
	}

	public void reset()
	{
		// NO_DIRECTION marks that no turn is pending.
		nextDirection = LightRacerConstants.NO_DIRECTION;
	}

	public void setPlayerAttached(Player player)
	{
		playerAttached = player;
	}

	/**
	 * Drops both references; later setNextDirection calls no longer send anything.
	 */
	public void release()
	{
		playerAttached = null;
		netClient = null;
	}
}
