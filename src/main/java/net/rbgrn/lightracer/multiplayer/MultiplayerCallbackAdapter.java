/*
 * Gives every callback method an empty body, so a screen can subclass this and override only the
 * events it handles. Being a Stub, it can be registered with the service directly.
 */
package net.rbgrn.lightracer.multiplayer;

import android.os.RemoteException;

/**
 * Do-nothing multiplayer service callback. Screens override only the events they need.
 */
public class MultiplayerCallbackAdapter extends IMultiplayerServiceCallback.Stub
{
	/**
	 * An empty body means an event nobody overrides is simply dropped.
	 */
	public void gameConfigurationUpdated(MultiplayerGameConfiguration mpGameConfig) throws RemoteException
	{
	}

	public void clientConnected(MultiplayerClientInfo clientInfo) throws RemoteException
	{
	}

	public void clientConnectionLost(MultiplayerClientInfo clientInfo) throws RemoteException
	{
	}

	public void gameStarting() throws RemoteException
	{
	}

	public void hostConnectionLost() throws RemoteException
	{
	}
}
