package net.rbgrn.lightracer.multiplayer;

/**
 * A player known to the multiplayer service: a player joined to this host, or a host heard on
 * the network (player number 1).
 */
public class MultiplayerClientInfo
{
	private String name;
	private String ip;
	private int playerNumber;

	public MultiplayerClientInfo(String name, String ip, int playerNumber)
	{
		this.name = name;
		this.ip = ip;
		this.playerNumber = playerNumber;
	}

	public String getName()
	{
		return name;
	}

	public String getIp()
	{
		return ip;
	}

	public int getPlayerNumber()
	{
		return playerNumber;
	}
}
