/*
 * Declares the events the multiplayer service delivers to screens. Some apply only to the host and
 * some only to a joined device. The service calls them in registration order from its network
 * threads, so an implementation must post any UI work to the main thread. The Stub gives an
 * in-process binder, so the service keeps the implementation objects themselves.
 */
package net.rbgrn.lightracer.multiplayer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Callback interface of the multiplayer service, in the form aidl generates for an in-process
 * binder. The service calls these methods off the UI thread.
 */
public interface IMultiplayerServiceCallback extends IInterface
{
	/**
	 * In-process stub: a local binder.
	 */
	public static abstract class Stub extends Binder implements IMultiplayerServiceCallback
	{
		private static final String DESCRIPTOR = "net.rbgrn.lightracer.multiplayer.IMultiplayerServiceCallback";

		public Stub()
		{
			// Attaches this object under its descriptor so it is its own local interface.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * The binder is the callback object itself, because only in-process use is supported.
		 */
		public IBinder asBinder()
		{
			return this;
		}
	}

	/**
	 * Host: a joined player changed the configuration. Client: the host sent its configuration.
	 */
	public void gameConfigurationUpdated(MultiplayerGameConfiguration mpGameConfig) throws RemoteException;

	/**
	 * Host: a player joined.
	 */
	public void clientConnected(MultiplayerClientInfo clientInfo) throws RemoteException;

	/**
	 * Host: a joined player disconnected or stopped answering.
	 */
	public void clientConnectionLost(MultiplayerClientInfo clientInfo) throws RemoteException;

	/**
	 * Client: the host started the game.
	 */
	public void gameStarting() throws RemoteException;

	/**
	 * Client: the host ended hosting, kicked this player or stopped answering.
	 */
	public void hostConnectionLost() throws RemoteException;
}
