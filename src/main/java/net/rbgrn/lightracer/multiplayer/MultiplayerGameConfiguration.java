/*
 * Carries a multiplayer game's settings between the host screen, the service and joined players.
 * Plain getters and setters hold the state. The Parcelable methods serialise all ten fields in a
 * fixed order, which the service also uses to make detached copies. Nothing checks the ranges of
 * the ints, so any value a setter receives is stored and sent as is.
 */
package net.rbgrn.lightracer.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The host's settings for a multiplayer game. Level, speed and rounds are the positions in the
 * host screen's spinners. A player slot's state is its position in player_options: 0 none,
 * 1 open, 2 CPU easy, 3 CPU medium, 4 CPU hard, and 5 a joined player with name and address.
 */
public class MultiplayerGameConfiguration implements Parcelable
{
	private String hostName;
	private int level;
	private int speed;
	private int rounds;
	private int p2State;
	private int p3State;
	private String p2Name;
	private String p3Name;
	private String p2ip;
	private String p3ip;

	/**
	 * createFromParcel must read fields in exactly the order writeToParcel writes them. Adding a
	 * field means changing both methods together.
	 */
	public static final Parcelable.Creator<MultiplayerGameConfiguration> CREATOR = new Parcelable.Creator<MultiplayerGameConfiguration>()
	{
		public MultiplayerGameConfiguration createFromParcel(Parcel in)
		{
			MultiplayerGameConfiguration config = new MultiplayerGameConfiguration();
			// readString returns null for a string written as null, so unset names and addresses
			// survive the round trip.
			config.hostName = in.readString();
			config.level = in.readInt();
			config.speed = in.readInt();
			config.rounds = in.readInt();
			config.p2State = in.readInt();
			config.p3State = in.readInt();
			config.p2Name = in.readString();
			config.p3Name = in.readString();
			config.p2ip = in.readString();
			config.p3ip = in.readString();
			return config;
		}

		public MultiplayerGameConfiguration[] newArray(int size)
		{
			return new MultiplayerGameConfiguration[size];
		}
	};

	public MultiplayerGameConfiguration()
	{
	}

	/**
	 * 0 means the parcel carries no file descriptors.
	 */
	public int describeContents()
	{
		return 0;
	}

	/**
	 * The order here is hostName, level, speed, rounds, p2State, p3State, p2Name, p3Name, p2ip,
	 * p3ip. CREATOR reads back in the same order.
	 */
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(hostName);
		dest.writeInt(level);
		dest.writeInt(speed);
		dest.writeInt(rounds);
		dest.writeInt(p2State);
		dest.writeInt(p3State);
		dest.writeString(p2Name);
		dest.writeString(p3Name);
		dest.writeString(p2ip);
		dest.writeString(p3ip);
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public int getSpeed()
	{
		return speed;
	}

	public void setSpeed(int speed)
	{
		this.speed = speed;
	}

	public int getRounds()
	{
		return rounds;
	}

	public void setRounds(int rounds)
	{
		this.rounds = rounds;
	}

	public int getP2State()
	{
		return p2State;
	}

	/**
	 * Values are not range-checked. The service treats 1 as an open slot and 5 as a joined player,
	 * and reads any other value as neither.
	 */
	public void setP2State(int state)
	{
		this.p2State = state;
	}

	public int getP3State()
	{
		return p3State;
	}

	public void setP3State(int state)
	{
		this.p3State = state;
	}

	public String getP2Name()
	{
		return p2Name;
	}

	public void setP2Name(String name)
	{
		this.p2Name = name;
	}

	public String getP3Name()
	{
		return p3Name;
	}

	public void setP3Name(String name)
	{
		this.p3Name = name;
	}

	public String getP2ip()
	{
		return p2ip;
	}

	public void setP2ip(String ip)
	{
		this.p2ip = ip;
	}

	public String getP3ip()
	{
		return p3ip;
	}

	public void setP3ip(String ip)
	{
		this.p3ip = ip;
	}
}
