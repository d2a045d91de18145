/*
 * Pairs a player or host display name with its network address. The service creates these for join
 * and loss events and for hosted game listings, and nothing changes them after construction.
 */
package net.rbgrn.lightracer.multiplayer;

/**
 * A player known to the multiplayer service: a player joined to this host, or a host heard on
 * the network.
 */
public class MultiplayerClientInfo
{
	private String name;
	private String ip;

	public MultiplayerClientInfo(String name, String ip)
	{
		this.name = name;
		this.ip = ip;
	}

	public String getName()
	{
		return name;
	}

	public String getIp()
	{
		return ip;
	}
}
