package net.rbgrn.lightracer.multiplayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A player known to the multiplayer service: a player joined to this host, or a host heard on
 * the network (player number 1).
 */
public class MultiplayerClientInfo implements Parcelable
{
	private String name;
	private String ip;
	private int playerNumber;

	public static final Parcelable.Creator<MultiplayerClientInfo> CREATOR = new Parcelable.Creator<MultiplayerClientInfo>()
	{
		public MultiplayerClientInfo createFromParcel(Parcel in)
		{
			return new MultiplayerClientInfo(in.readString(), in.readString(), in.readInt());
		}

		public MultiplayerClientInfo[] newArray(int size)
		{
			return new MultiplayerClientInfo[size];
		}
	};

	public MultiplayerClientInfo(String name, String ip, int playerNumber)
	{
		this.name = name;
		this.ip = ip;
		this.playerNumber = playerNumber;
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(name);
		dest.writeString(ip);
		dest.writeInt(playerNumber);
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
