/*
 * Declares the operations screens use to control the multiplayer service. Hosting, joining and
 * finding games share this one interface, and events come back through registered
 * IMultiplayerServiceCallbacks. The Stub only supports callers in the same process: asInterface
 * returns the service's own object, so arguments and results pass by reference instead of being
 * marshalled. Calls normally run on the caller's thread, so a blocking method such as joinGame
 * blocks that thread.
 */
package net.rbgrn.lightracer.multiplayer;

import java.util.List;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Interface of MultiplayerService, in the form aidl generates for an in-process binder: the
 * screens bind to the service and get this interface with Stub.asInterface.
 */
public interface IMultiplayerService extends IInterface
{
	/**
	 * In-process stub: a local binder that hands itself back from asInterface.
	 */
	public static abstract class Stub extends Binder implements IMultiplayerService
	{
		private static final String DESCRIPTOR = "net.rbgrn.lightracer.multiplayer.IMultiplayerService";

		public Stub()
		{
			// Attaching the interface under the descriptor is what lets queryLocalInterface in
			// asInterface find this object again.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Casts an IBinder object into an IMultiplayerService. Only local binders are supported,
		 * so any other binder gives null.
		 */
		public static IMultiplayerService asInterface(IBinder obj)
		{
			if (obj == null)
			{
				return null;
			}
			// This finds the object only if it was attached in this process under the same
			// descriptor; otherwise it yields null.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IMultiplayerService)
			{
				return (IMultiplayerService) iin;
			}
			// A remote proxy gets null here, because there is no transaction code to forward calls
			// across processes.
			return null;
		}

		public IBinder asBinder()
		{
			return this;
		}
	}

	/**
	 * The service ignores null and callbacks that are already registered.
	 */
	public void registerCallback(IMultiplayerServiceCallback callback) throws RemoteException;

	/**
	 * Removing a callback that was never registered is harmless.
	 */
	public void unregisterCallback(IMultiplayerServiceCallback callback) throws RemoteException;

	/**
	 * The hosted game's configuration while hosting, the host's configuration while joined,
	 * otherwise null.
	 */
	public MultiplayerGameConfiguration getGameConfiguration() throws RemoteException;

	/**
	 * Host: sets the configuration (starting to host if not hosting yet) and sends it to the
	 * joined players.
	 */
	public void updateGameConfiguration(MultiplayerGameConfiguration config) throws RemoteException;

	/**
	 * 1 for the host, the number the host gave while joined.
	 */
	public int getPlayerNumber() throws RemoteException;

	/**
	 * Address of the joined host, or null.
	 */
	public String getHostIp() throws RemoteException;

	/**
	 * Host: tells the joined players that the game is starting.
	 */
	public void startGame() throws RemoteException;

	/**
	 * Host: tells the joined players and stops hosting.
	 */
	public void endHosting() throws RemoteException;

	/**
	 * Starts listening for games hosted on the network.
	 */
	public void startFindingGames() throws RemoteException;

	/**
	 * Closes the listening socket. The hosted games list stops being refreshed and its entries
	 * drop out of getHostedGames as they age.
	 */
	public void stopFindingGames() throws RemoteException;

	/**
	 * The hosts heard recently, each with its name and address.
	 */
	public List<MultiplayerClientInfo> getHostedGames() throws RemoteException;

	/**
	 * Joins the game hosted at hostIp. Blocks on the network, so call it off the UI thread.
	 * Returns the player number given by the host, 0 if the host is full, -1 on failure.
	 */
	public int joinGame(String hostIp, String playerName) throws RemoteException;

	/**
	 * Leaves the joined game, telling the host.
	 */
	public void leaveGame() throws RemoteException;
}
