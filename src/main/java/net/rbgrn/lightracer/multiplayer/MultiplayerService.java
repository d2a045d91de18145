/*
 * Runs the networking for both sides of a multiplayer game. The binder methods run on the caller's
 * thread. An accept thread plus one thread per connection serves the host side, one thread reads
 * from the host when joined, a thread listens for advertisements while finding games, and a timer
 * drives heartbeats. All sends go through a single sender thread. Host and joined state are
 * guarded by one lock, while the hosted games list is guarded by its own monitor. Callbacks are
 * always invoked outside the lock.
 */
package net.rbgrn.lightracer.multiplayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import net.rbgrn.lightracer.HostGameActivity;
import net.rbgrn.lightracer.LightRacerConstants;
import net.rbgrn.lightracer.R;

/**
 * Hosts a multiplayer game or joins one. The screens start and bind it and talk to it through
 * IMultiplayerService.
 * <p>
 * Hosting: the game is advertised by UDP broadcast on the broadcast port, joins are taken on the
 * TCP control port, a joined player takes an open slot (state 5 with name and address), every
 * configuration change and the game start are sent to the joined players, and both sides send a
 * heartbeat each MULTIPLAYER_CLIENT_HEARTBEAT_DELAY.
 * <p>
 * Control messages are UTF-8 text: a topic line, "Param: value" lines, then an empty line. A
 * connection opens with the client's protocol version, which the host answers with Version OK.
 * <p>
 * This device's own address and the broadcast address are the system properties
 * lightracer.mp.localIp (default: any) and lightracer.mp.broadcastIp (default 255.255.255.255),
 * so that several instances can run on one machine (127.0.0.1, 127.0.0.2, broadcasting to
 * 127.255.255.255).
 */
public class MultiplayerService extends Service
{
	private static final String TAG = "MultiplayerService";

	public static final String PROPERTY_LOCAL_IP = "lightracer.mp.localIp";
	public static final String PROPERTY_BROADCAST_IP = "lightracer.mp.broadcastIp";
	private static final String DEFAULT_BROADCAST_IP = "255.255.255.255";

	/**
	 * Topics the constants do not give: the host's advertisement, the configuration sent to the
	 * joined players and the heartbeat.
	 */
	private static final String TOPIC_HOSTED_GAME = "Hosted Game";
	private static final String TOPIC_GAME_CONFIGURATION = "Game Configuration";
	private static final String TOPIC_HEARTBEAT = "Heartbeat";
	private static final String PARAM_HOST_NAME = "Host Name";

	/**
	 * A peer that sent nothing for this long is lost.
	 */
	private static final int CONNECTION_LOST_TIME = LightRacerConstants.MULTIPLAYER_CLIENT_HEARTBEAT_DELAY * 5;
	/**
	 * A hosted game not heard for this many heartbeats leaves the list.
	 */
	private static final int HOSTED_GAME_EXPIRY_HEARTBEATS = 3;

	private static final String NOTIFICATION_CHANNEL = "multiplayer";
	private static final int NOTIFICATION_ID = R.string.notification_multiplayer_hosting;

	/**
	 * Guards hosting, hostConfig, joined, hostConnection, joinedConfig, hostIp and playerNumber.
	 * findSocket and hostedGames are guarded by hostedGames' monitor instead.
	 */
	private final Object lock = new Object();
	/**
	 * Copy-on-write lets the network threads iterate over callbacks while screens register or
	 * unregister, without ConcurrentModificationException.
	 */
	private final CopyOnWriteArrayList<IMultiplayerServiceCallback> callbacks = new CopyOnWriteArrayList<IMultiplayerServiceCallback>();
	private Handler mainHandler;
	private Timer heartbeatTimer;
	/**
	 * A single thread, so every write to every connection runs in submission order. A sendAndClose
	 * therefore runs after any send queued before it on the same connection.
	 */
	private ExecutorService sender;
	/**
	 * Heartbeats so far; the clock of the hosted games list.
	 */
	private volatile int heartbeats = 0;

	// hosting
	private boolean hosting = false;
	/**
	 * The live host configuration. join and clientGone change it in place under the lock, and
	 * everything handed out is a copy of it.
	 */
	private MultiplayerGameConfiguration hostConfig;
	private ServerSocket serverSocket;
	private DatagramSocket advertiseSocket;
	/**
	 * Joined players' connections by player number (2 and 3).
	 */
	private final Connection[] joined = new Connection[4];

	// joined
	private Connection hostConnection;
	private MultiplayerGameConfiguration joinedConfig;
	private String hostIp;
	private int playerNumber = 1;

	// finding games
	private DatagramSocket findSocket;
	/**
	 * Keyed by the sender's address and ordered by when each host was first heard. Entries are
	 * removed only when finding restarts; stale ones are filtered out when the list is read.
	 */
	private final LinkedHashMap<String, HostedGame> hostedGames = new LinkedHashMap<String, HostedGame>();

	/**
	 * This device's own address, or null for any.
	 */
	public static String getLocalIp()
	{
		String ip = System.getProperty(PROPERTY_LOCAL_IP);
		return ip == null || ip.length() == 0 ? null : ip;
	}

	/**
	 * The address games are advertised to.
	 */
	public static String getBroadcastIp()
	{
		String ip = System.getProperty(PROPERTY_BROADCAST_IP);
		return ip == null || ip.length() == 0 ? DEFAULT_BROADCAST_IP : ip;
	}

	private final IMultiplayerService.Stub binder = new IMultiplayerService.Stub()
	{
		public void registerCallback(IMultiplayerServiceCallback callback)
		{
			// Registering the same object again is ignored, so each event reaches a callback once.
			if (callback != null && !callbacks.contains(callback))
			{
				callbacks.add(callback);
			}
		}

		public void unregisterCallback(IMultiplayerServiceCallback callback)
		{
			callbacks.remove(callback);
		}

		public MultiplayerGameConfiguration getGameConfiguration()
		{
			synchronized (lock)
			{
				// Returns a copy, so a screen editing the result cannot change the service's state
				// without calling updateGameConfiguration.
				return copy(hostConfig != null ? hostConfig : joinedConfig);
			}
		}

		public void updateGameConfiguration(MultiplayerGameConfiguration config)
		{
			MultiplayerService.this.updateGameConfiguration(config);
		}

		public int getPlayerNumber()
		{
			return playerNumber;
		}

		public String getHostIp()
		{
			return hostIp;
		}

		public void startGame()
		{
			synchronized (lock)
			{
				// Player numbers 2 and 3 index joined directly. Slots 0 and 1 stay unused.
				for (int n = 2; n <= 3; n++)
				{
					if (joined[n] != null)
					{
						joined[n].send(LightRacerConstants.MP_PROTO_SERVER_TOPIC_GAME_STARTING);
					}
				}
			}
		}

		public void endHosting()
		{
			MultiplayerService.this.endHosting();
		}

		public void startFindingGames()
		{
			MultiplayerService.this.startFindingGames();
		}

		public void stopFindingGames()
		{
			MultiplayerService.this.stopFindingGames();
		}

		public List<MultiplayerClientInfo> getHostedGames()
		{
			List<MultiplayerClientInfo> games = new ArrayList<MultiplayerClientInfo>();
			synchronized (hostedGames)
			{
				for (HostedGame game : hostedGames.values())
				{
					// An entry is listed while it is less than three heartbeats old. For example,
					// at heartbeat 10, a host last heard at 8 is listed and one last heard at 7 is
					// not.
					if (heartbeats - game.lastHeard < HOSTED_GAME_EXPIRY_HEARTBEATS)
					{
						games.add(new MultiplayerClientInfo(game.name, game.ip));
					}
				}
			}
			return games;
		}

		public int joinGame(String ip, String playerName)
		{
			return MultiplayerService.this.joinGame(ip, playerName);
		}

		public void leaveGame()
		{
			MultiplayerService.this.leaveGame();
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created first, because startHosting and warnIfNoNetwork post toasts through it from any
		// thread.
		mainHandler = new Handler(Looper.getMainLooper());
		// Daemon threads keep queued writes from holding the process open.
		sender = Executors.newSingleThreadExecutor(new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "MultiplayerSender");
				t.setDaemon(true);
				return t;
			}
		});
		heartbeatTimer = new Timer("MultiplayerHeartbeat", true);
		// The first heartbeat fires one delay after creation, then once per delay, on the timer's
		// own daemon thread.
		heartbeatTimer.schedule(new TimerTask()
		{
			public void run()
			{
				heartbeat();
			}
		}, LightRacerConstants.MULTIPLAYER_CLIENT_HEARTBEAT_DELAY, LightRacerConstants.MULTIPLAYER_CLIENT_HEARTBEAT_DELAY);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The service is not recreated after the system kills it, so no game state is restored.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// endHosting and leaveGame queue kick and disconnect messages before the sender is shut
		// down. shutdown still runs tasks already queued, so peers receive those messages.
		endHosting();
		leaveGame();
		stopFindingGames();
		heartbeatTimer.cancel();
		sender.shutdown();
		callbacks.clear();
	}

	// ------------------------------------------------------------------ hosting

	private void updateGameConfiguration(MultiplayerGameConfiguration config)
	{
		// A null update is ignored and does not start hosting.
		if (config == null)
		{
			return;
		}
		// A device is never joined and hosting at the same time, so any joined game is left first
		// and its host is told.
		leaveGame();
		synchronized (lock)
		{
			if (!hosting)
			{
				// If the sockets cannot be opened, hosting stays false but the configuration is
				// still stored below. The next update tries to host again.
				startHosting();
			}
			// A joined player whose slot the host gave another state is kicked.
			kickIfRemoved(2, config.getP2State(), config.getP2ip());
			kickIfRemoved(3, config.getP3State(), config.getP3ip());
			// The stored configuration is a copy, so later changes to the caller's object have no
			// effect until it is passed in again.
			hostConfig = copy(config);
			sendConfiguration();
		}
	}

	private void kickIfRemoved(int slot, int state, String ip)
	{
		Connection c = joined[slot];
		// A player is kicked when the host's new slot state is not 5 or the slot's address is no
		// longer this player's. For example, changing slot 2 to CPU easy (2) kicks its joined
		// player.
		if (c != null && (state != 5 || !c.ip.equals(ip)))
		{
			// The slot is cleared before the kick is sent, so when that connection's thread ends,
			// clientGone finds another occupant or none and does not reopen the slot or report a
			// loss.
			joined[slot] = null;
			c.sendAndClose(LightRacerConstants.MP_PROTO_SERVER_TOPIC_KICKED);
		}
	}

	/**
	 * Sends the host's configuration to every joined player. Call holding the lock.
	 */
	private void sendConfiguration()
	{
		for (int n = 2; n <= 3; n++)
		{
			if (joined[n] != null)
			{
				// Each joined player receives the full configuration, including its own slot.
				joined[n].send(TOPIC_GAME_CONFIGURATION, configurationParams(hostConfig));
			}
		}
	}

	/**
	 * Opens the control port and the advertisement socket. Call holding the lock.
	 */
	private void startHosting()
	{
		// This only warns; hosting still proceeds, since the local address may work without an
		// active network.
		warnIfNoNetwork();
		String localIp = getLocalIp();
		try
		{
			ServerSocket ss = new ServerSocket();
			// Address reuse lets the control port be bound again right after an earlier hosting
			// session closed it.
			ss.setReuseAddress(true);
			// A null address binds every interface. A configured local IP restricts hosting to
			// that address, so instances sharing one machine do not clash.
			ss.bind(new InetSocketAddress(localIp == null ? null : InetAddress.getByName(localIp),
					LightRacerConstants.MULTIPLAYER_GAME_CONTROL_PORT));
			DatagramSocket ds = new DatagramSocket(null);
			ds.setBroadcast(true);
			// Port 0 takes any free port, because this socket only sends advertisements.
			ds.bind(new InetSocketAddress(localIp == null ? null : InetAddress.getByName(localIp), 0));
			// The fields are set only after both sockets are open.
			serverSocket = ss;
			advertiseSocket = ds;
		}
		catch (IOException e)
		{
			Log.e(TAG, "Unable to host: " + e.getMessage(), e);
			closeHostSockets();
			return;
		}
		hosting = true;
		// A final local copy lets the accept thread keep using this socket even after the field is
		// cleared.
		final ServerSocket ss = serverSocket;
		Thread acceptThread = new Thread("MultiplayerHostAccept")
		{
			public void run()
			{
				acceptLoop(ss);
			}
		};
		acceptThread.setDaemon(true);
		acceptThread.start();
		showHostingNotification();
		toast(R.string.hosting_started);
	}

	private void endHosting()
	{
		synchronized (lock)
		{
			// The configuration is still cleared when not hosting, for example after startHosting
			// failed.
			if (!hosting)
			{
				hostConfig = null;
				return;
			}
			hosting = false;
			hostConfig = null;
			for (int n = 2; n <= 3; n++)
			{
				if (joined[n] != null)
				{
					joined[n].sendAndClose(LightRacerConstants.MP_PROTO_SERVER_TOPIC_KICKED);
					// Cleared together with the kick, so clientGone ignores these connections when
					// their threads end.
					joined[n] = null;
				}
			}
			// Closing the server socket makes accept throw, which ends the accept loop.
			closeHostSockets();
		}
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
		toast(R.string.hosting_stopped);
	}

	/**
	 * Called with the lock held. Both fields end up null even if closing the server socket fails.
	 */
	private void closeHostSockets()
	{
		try
		{
			if (serverSocket != null)
			{
				serverSocket.close();
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
		if (advertiseSocket != null)
		{
			advertiseSocket.close();
		}
		serverSocket = null;
		advertiseSocket = null;
	}

	private void acceptLoop(ServerSocket ss)
	{
		// The loop checks isClosed after each failed accept, so it ends once closeHostSockets
		// closes this socket.
		while (!ss.isClosed())
		{
			try
			{
				final Connection c = new Connection(ss.accept(), sender);
				// One thread per connection lets every peer be read independently with blocking
				// reads.
				Thread t = new Thread("MultiplayerHostConnection")
				{
					public void run()
					{
						serveClient(c);
					}
				};
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				// closed by endHosting
			}
		}
	}

	/**
	 * Runs one control connection on the host: the version check, the join, then the joined
	 * player's requests until it disconnects or is lost.
	 */
	private void serveClient(Connection c)
	{
		try
		{
			// The first message must be the client's protocol version, sent as a bare topic, and
			// must arrive within the connect timeout.
			Message version = c.readMessage(LightRacerConstants.TCP_CONNECT_TIMEOUT);
			if (!String.valueOf(LightRacerConstants.MULTIPLAYER_PROTOCOL_VERSION).equals(version.topic))
			{
				c.sendAndClose(LightRacerConstants.MP_PROTO_SERVER_TOPIC_UNKNOWN_REQUEST);
				return;
			}
			c.send(LightRacerConstants.MP_PROTO_VERSION_OK);
			// Connections that fail the version check never get here, so every message below comes
			// from a compatible client.
			while (!c.closed)
			{
				// A joined player heartbeats regularly, so a quiet stretch of CONNECTION_LOST_TIME
				// throws and the player is treated as lost.
				Message m = c.readMessage(CONNECTION_LOST_TIME);
				// Only a connection that has not joined yet may join. A repeat Join Game falls
				// through to the unknown-request answer.
				if (LightRacerConstants.MP_PROTO_CLIENT_TOPIC_JOIN_GAME.equals(m.topic) && c.playerNumber == 0)
				{
					if (!join(c, m.params.get(LightRacerConstants.MP_PROTO_PARAM_PLAYER_NAME)))
					{
						c.sendAndClose(LightRacerConstants.MP_PROTO_SERVER_TOPIC_HOST_FULL);
						return;
					}
				}
				else if (LightRacerConstants.MP_PROTO_CLIENT_TOPIC_DISCONNECT.equals(m.topic))
				{
					// Closing sets closed, so the loop ends and the slot is reopened below.
					c.close();
				}
				else if (!TOPIC_HEARTBEAT.equals(m.topic))
				{
					// Anything else is answered as unknown, but the connection stays open.
					c.send(LightRacerConstants.MP_PROTO_SERVER_TOPIC_UNKNOWN_REQUEST);
				}
			}
		}
		catch (IOException e)
		{
			Log.d(TAG, "client connection ended: " + e.getMessage());
		}
		// Every exit path ends here. clientGone acts only if this connection still owns its slot.
		c.close();
		clientGone(c);
	}

	/**
	 * Puts the player into the first open slot and answers Joined with its number and the
	 * configuration. False when no slot is open.
	 */
	private boolean join(Connection c, String name)
	{
		MultiplayerGameConfiguration config;
		synchronized (lock)
		{
			// This is the live configuration, so the slot change is visible to later updates and
			// heartbeats.
			config = hostConfig;
			if (!hosting || config == null)
			{
				return false;
			}
			int slot;
			// Slot 2 is filled first when both slots are open. With P2 set to CPU easy (2) and P3
			// open (1), the player becomes number 3.
			if (config.getP2State() == 1)
			{
				slot = 2;
				config.setP2State(5);
				config.setP2Name(name);
				config.setP2ip(c.ip);
			}
			else if (config.getP3State() == 1)
			{
				slot = 3;
				config.setP3State(5);
				config.setP3Name(name);
				config.setP3ip(c.ip);
			}
			else
			{
				return false;
			}
			// A snapshot taken under the lock, so callbacks run outside it still see a consistent
			// configuration.
			config = copy(config);
			c.playerNumber = slot;
			joined[slot] = c;
			// Joined is queued before the configuration. joinGame on the client reads the two in
			// exactly this order.
			c.send(LightRacerConstants.MP_PROTO_SERVER_TOPIC_JOINED,
					LightRacerConstants.MP_PROTO_PARAM_PLAYER_NUMBER, String.valueOf(slot));
			sendConfiguration();
		}
		MultiplayerClientInfo info = new MultiplayerClientInfo(name, c.ip);
		// Callbacks run outside the lock, so a slow screen does not delay other connections or
		// heartbeats.
		for (IMultiplayerServiceCallback callback : callbacks)
		{
			try
			{
				callback.clientConnected(info);
				callback.gameConfigurationUpdated(config);
			}
			catch (RemoteException e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return true;
	}

	/**
	 * Opens the slot of a joined player that disconnected or was lost.
	 */
	private void clientGone(Connection c)
	{
		MultiplayerGameConfiguration config;
		String name;
		synchronized (lock)
		{
			config = hostConfig;
			// Nothing is done for a connection that never joined, or whose slot was already
			// cleared by a kick, by endHosting or by a newer occupant, or when hosting has ended.
			if (c.playerNumber == 0 || joined[c.playerNumber] != c || config == null)
			{
				return;
			}
			joined[c.playerNumber] = null;
			if (c.playerNumber == 2)
			{
				name = config.getP2Name();
				// The slot returns to open (1) with no name or address, so another player can take
				// it.
				config.setP2State(1);
				config.setP2Name(null);
				config.setP2ip(null);
			}
			else
			{
				name = config.getP3Name();
				config.setP3State(1);
				config.setP3Name(null);
				config.setP3ip(null);
			}
			config = copy(config);
			sendConfiguration();
		}
		MultiplayerClientInfo info = new MultiplayerClientInfo(name, c.ip);
		for (IMultiplayerServiceCallback callback : callbacks)
		{
			try
			{
				callback.clientConnectionLost(info);
				callback.gameConfigurationUpdated(config);
			}
			catch (RemoteException e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	/**
	 * Every heartbeat: the host advertises its game and sends the heartbeat to its players; a
	 * joined device sends it to the host.
	 */
	private void heartbeat()
	{
		// Only the timer thread increments this. The find thread stores it as lastHeard, and
		// getHostedGames compares against it.
		heartbeats++;
		Connection host;
		synchronized (lock)
		{
			if (hosting && hostConfig != null)
			{
				// The advertisement carries only the host name. Listeners take the host's address
				// from the packet's source.
				byte[] data = Message.format(TOPIC_HOSTED_GAME, PARAM_HOST_NAME, hostConfig.getHostName());
				try
				{
					// A failed broadcast is only logged. The next heartbeat tries again.
					advertiseSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(getBroadcastIp()),
							LightRacerConstants.MULTIPLAYER_UDP_BROADCAST_PORT));
				}
				catch (IOException e)
				{
					Log.e(TAG, "advertising failed: " + e.getMessage());
				}
				for (int n = 2; n <= 3; n++)
				{
					if (joined[n] != null)
					{
						joined[n].send(TOPIC_HEARTBEAT);
					}
				}
			}
			// The host connection is read under the lock but written to outside it. The send
			// itself is queued anyway.
			host = hostConnection;
		}
		if (host != null)
		{
			host.send(TOPIC_HEARTBEAT);
		}
	}

	private void showHostingNotification()
	{
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// Android O and later require a notification channel, which is created here each time;
		// creating an existing channel again is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			nm.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
					getText(R.string.multiplayer), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, NOTIFICATION_CHANNEL);
		}
		else
		{
			builder = new Notification.Builder(this);
		}
		PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, HostGameActivity.class),
				PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(R.drawable.mp_notification_icon)
			.setContentTitle(getText(R.string.app_name))
			.setContentText(getText(R.string.notification_multiplayer_hosting))
			.setContentIntent(intent)
			.setOngoing(true);
		nm.notify(NOTIFICATION_ID, builder.build());
	}

	// ------------------------------------------------------------------ joining

	/**
	 * Connects to the host's control port, checks the version and asks to join. Returns the
	 * player number, 0 for Host Full, -1 on any other failure.
	 */
	private int joinGame(String ip, String playerName)
	{
		// Leaving first means a device is joined to at most one host at a time.
		leaveGame();
		Connection c = null;
		try
		{
			String localIp = getLocalIp();
			Socket s = new Socket();
			// Binding to the configured local address lets several instances on one machine
			// connect from distinct addresses.
			if (localIp != null)
			{
				s.bind(new InetSocketAddress(InetAddress.getByName(localIp), 0));
			}
			// This blocks the calling thread for at most TCP_CONNECT_TIMEOUT.
			s.connect(new InetSocketAddress(InetAddress.getByName(ip), LightRacerConstants.MULTIPLAYER_GAME_CONTROL_PORT),
					LightRacerConstants.TCP_CONNECT_TIMEOUT);
			c = new Connection(s, sender);
			// The handshake follows the order serveClient expects: version, then Version OK, then
			// Join Game, then Joined plus the configuration. Each reply must arrive within
			// TCP_CONNECT_TIMEOUT.
			c.send(String.valueOf(LightRacerConstants.MULTIPLAYER_PROTOCOL_VERSION));
			Message m = c.readMessage(LightRacerConstants.TCP_CONNECT_TIMEOUT);
			if (!LightRacerConstants.MP_PROTO_VERSION_OK.equals(m.topic))
			{
				c.close();
				return -1;
			}
			c.send(LightRacerConstants.MP_PROTO_CLIENT_TOPIC_JOIN_GAME, LightRacerConstants.MP_PROTO_PARAM_PLAYER_NAME, playerName);
			m = c.readMessage(LightRacerConstants.TCP_CONNECT_TIMEOUT);
			if (LightRacerConstants.MP_PROTO_SERVER_TOPIC_HOST_FULL.equals(m.topic))
			{
				c.close();
				return 0;
			}
			if (!LightRacerConstants.MP_PROTO_SERVER_TOPIC_JOINED.equals(m.topic))
			{
				c.close();
				return -1;
			}
			// A missing or non-numeric player number throws NumberFormatException, which is caught
			// below and gives -1.
			int number = Integer.parseInt(m.params.get(LightRacerConstants.MP_PROTO_PARAM_PLAYER_NUMBER));
			Message configMessage = c.readMessage(LightRacerConstants.TCP_CONNECT_TIMEOUT);
			if (!TOPIC_GAME_CONFIGURATION.equals(configMessage.topic))
			{
				c.close();
				return -1;
			}
			// The joined state is published only once the whole handshake has succeeded, so a
			// failed join leaves no partial state.
			synchronized (lock)
			{
				joinedConfig = configurationFromParams(configMessage.params);
				playerNumber = number;
				hostIp = ip;
				hostConnection = c;
			}
			final Connection connection = c;
			// Host messages are read on their own thread, so this call can return the player
			// number at once.
			Thread t = new Thread("MultiplayerClientConnection")
			{
				public void run()
				{
					readFromHost(connection);
				}
			};
			t.setDaemon(true);
			t.start();
			return number;
		}
		catch (IOException e)
		{
			Log.e(TAG, "Unable to join " + ip + ": " + e.getMessage());
		}
		catch (NumberFormatException e)
		{
			Log.e(TAG, "Bad player number from " + ip);
		}
		if (c != null)
		{
			c.close();
		}
		return -1;
	}

	/**
	 * Reads the host's messages while joined.
	 */
	private void readFromHost(Connection c)
	{
		try
		{
			while (!c.closed)
			{
				// The host's heartbeats keep this read alive. CONNECTION_LOST_TIME of silence ends
				// the loop through IOException.
				Message m = c.readMessage(CONNECTION_LOST_TIME);
				if (TOPIC_GAME_CONFIGURATION.equals(m.topic))
				{
					MultiplayerGameConfiguration config = configurationFromParams(m.params);
					synchronized (lock)
					{
						// A different host connection means this device left or joined elsewhere,
						// so the update is dropped and no loss is reported.
						if (hostConnection != c)
						{
							break;
						}
						joinedConfig = config;
					}
					for (IMultiplayerServiceCallback callback : callbacks)
					{
						// A RemoteException from a callback leaves the loop through the catch
						// below. The host connection is then closed as if lost.
						callback.gameConfigurationUpdated(config);
					}
				}
				else if (LightRacerConstants.MP_PROTO_SERVER_TOPIC_GAME_STARTING.equals(m.topic))
				{
					for (IMultiplayerServiceCallback callback : callbacks)
					{
						callback.gameStarting();
					}
				}
				else if (LightRacerConstants.MP_PROTO_SERVER_TOPIC_KICKED.equals(m.topic))
				{
					// On a kick the loop ends. Heartbeats and unknown topics are simply ignored.
					break;
				}
			}
		}
		catch (IOException e)
		{
			Log.d(TAG, "host connection ended: " + e.getMessage());
		}
		catch (RemoteException e)
		{
			Log.e(TAG, e.getMessage(), e);
		}
		c.close();
		synchronized (lock)
		{
			// A leaveGame or a newer join already replaced hostConnection, so neither state nor
			// callbacks are touched.
			if (hostConnection != c)
			{
				// left by leaveGame
				return;
			}
			clearJoined();
		}
		for (IMultiplayerServiceCallback callback : callbacks)
		{
			try
			{
				callback.hostConnectionLost();
			}
			catch (RemoteException e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	private void leaveGame()
	{
		Connection c;
		synchronized (lock)
		{
			// Joined state is cleared under the lock before the disconnect is sent. readFromHost
			// then sees another connection and does not report a lost host.
			c = hostConnection;
			clearJoined();
		}
		if (c != null)
		{
			c.sendAndClose(LightRacerConstants.MP_PROTO_CLIENT_TOPIC_DISCONNECT);
		}
	}

	/**
	 * Called with the lock held. The player number returns to 1, the host's number.
	 */
	private void clearJoined()
	{
		hostConnection = null;
		joinedConfig = null;
		hostIp = null;
		playerNumber = 1;
	}

	// ------------------------------------------------------------------ finding games

	private void startFindingGames()
	{
		synchronized (hostedGames)
		{
			// Listening is already active. The list is kept and no second thread is started.
			if (findSocket != null)
			{
				return;
			}
			warnIfNoNetwork();
			try
			{
				DatagramSocket ds = new DatagramSocket(null);
				// Address reuse lets several instances on one machine share the broadcast port.
				ds.setReuseAddress(true);
				ds.bind(new InetSocketAddress(LightRacerConstants.MULTIPLAYER_UDP_BROADCAST_PORT));
				findSocket = ds;
			}
			catch (IOException e)
			{
				Log.e(TAG, "Unable to listen for games: " + e.getMessage(), e);
				return;
			}
			// The list is cleared only after the socket is bound, so a failed start keeps the old
			// entries.
			hostedGames.clear();
		}
		final DatagramSocket ds = findSocket;
		Thread t = new Thread("MultiplayerFindGames")
		{
			public void run()
			{
				// The buffer is reused for every packet. Datagrams longer than it are truncated by
				// the socket before parsing.
				byte[] buf = new byte[LightRacerConstants.MULTIPLAYER_DATA_MAX_PACKET_SIZE];
				while (!ds.isClosed())
				{
					try
					{
						DatagramPacket packet = new DatagramPacket(buf, buf.length);
						ds.receive(packet);
						// Each datagram is one message. Packets with another topic are ignored.
						Message m = Message.parse(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
						if (m != null && TOPIC_HOSTED_GAME.equals(m.topic))
						{
							// Keying by source address means a host's repeated advertisements
							// refresh one entry, updating its name and time.
							String ip = packet.getAddress().getHostAddress();
							synchronized (hostedGames)
							{
								HostedGame game = hostedGames.get(ip);
								if (game == null)
								{
									game = new HostedGame();
									game.ip = ip;
									hostedGames.put(ip, game);
								}
								game.name = m.params.get(PARAM_HOST_NAME);
								game.lastHeard = heartbeats;
							}
						}
					}
					catch (IOException e)
					{
						// closed by stopFindingGames
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void stopFindingGames()
	{
		synchronized (hostedGames)
		{
			if (findSocket != null)
			{
				// Closing makes the blocked receive throw, and the thread then exits because the
				// socket is closed.
				findSocket.close();
				findSocket = null;
			}
		}
	}

	// ------------------------------------------------------------------ helpers

	private void warnIfNoNetwork()
	{
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager is treated like no active network.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
		{
			toast(R.string.warning_wifi_not_active);
		}
	}

	private void toast(final int resId)
	{
		// Callers run on timer and network threads, so the toast is posted to the main looper.
		mainHandler.post(new Runnable()
		{
			public void run()
			{
				Toast.makeText(MultiplayerService.this, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A copy, as the configuration would arrive through a binder.
	 */
	private static MultiplayerGameConfiguration copy(MultiplayerGameConfiguration config)
	{
		if (config == null)
		{
			return null;
		}
		Parcel parcel = Parcel.obtain();
		config.writeToParcel(parcel, 0);
		// Reading must restart at the beginning of the data that was just written.
		parcel.setDataPosition(0);
		MultiplayerGameConfiguration result = MultiplayerGameConfiguration.CREATOR.createFromParcel(parcel);
		// The parcel goes back to the platform's pool once the copy is read.
		parcel.recycle();
		return result;
	}

	private static String[] configurationParams(MultiplayerGameConfiguration config)
	{
		// Name and value pairs. format drops null values, so on the receiving side
		// configurationFromParams gets null for a missing name or address and 0 for a missing
		// number.
		return new String[] {
			PARAM_HOST_NAME, config.getHostName(),
			"Level", String.valueOf(config.getLevel()),
			"Speed", String.valueOf(config.getSpeed()),
			"Rounds", String.valueOf(config.getRounds()),
			"P2 State", String.valueOf(config.getP2State()),
			"P2 Name", config.getP2Name(),
			"P2 IP", config.getP2ip(),
			"P3 State", String.valueOf(config.getP3State()),
			"P3 Name", config.getP3Name(),
			"P3 IP", config.getP3ip()
		};
	}

	private static MultiplayerGameConfiguration configurationFromParams(Map<String, String> params)
	{
		MultiplayerGameConfiguration config = new MultiplayerGameConfiguration();
		config.setHostName(params.get(PARAM_HOST_NAME));
		config.setLevel(intParam(params, "Level"));
		config.setSpeed(intParam(params, "Speed"));
		config.setRounds(intParam(params, "Rounds"));
		config.setP2State(intParam(params, "P2 State"));
		config.setP2Name(params.get("P2 Name"));
		config.setP2ip(params.get("P2 IP"));
		config.setP3State(intParam(params, "P3 State"));
		config.setP3Name(params.get("P3 Name"));
		config.setP3ip(params.get("P3 IP"));
		return config;
	}

	private static int intParam(Map<String, String> params, String name)
	{
		try
		{
			// parseInt throws NumberFormatException for both null and non-numeric input, so a
			// missing "Rounds" yields 0.
			return Integer.parseInt(params.get(name));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private static class HostedGame
	{
		/**
		 * The host's address from the packet, which is also its key in hostedGames.
		 */
		String ip;
		String name;
		/**
		 * The heartbeat count when this host was last heard, compared in getHostedGames.
		 */
		int lastHeard;
	}

	/**
	 * One control message: a topic and its parameters.
	 */
	static class Message
	{
		String topic;
		final Map<String, String> params = new LinkedHashMap<String, String>();

		/**
		 * Topic line, "Name: value" lines for the non-null values, empty line. Line breaks in a
		 * value become spaces.
		 */
		static byte[] format(String topic, String... params)
		{
			StringBuilder b = new StringBuilder(topic).append('\n');
			// Parameters come in name and value pairs. A trailing name without a value is ignored.
			for (int i = 0; i + 1 < params.length; i += 2)
			{
				if (params[i + 1] != null)
				{
					// Replacing line breaks keeps a value from starting a new line, which the
					// reader would take as another parameter or as the end of the message.
					b.append(params[i]).append(": ").append(params[i + 1].replace('\r', ' ').replace('\n', ' ')).append('\n');
				}
			}
			// The empty line ends the message. For example, format("Heartbeat") gives
			// "Heartbeat\n\n".
			return b.append('\n').toString().getBytes(StandardCharsets.UTF_8);
		}

		static Message parse(String text)
		{
			Message m = null;
			// split drops trailing empty strings, and blank lines inside the message are ignored
			// by addParam. An empty text gives a message whose topic is "".
			for (String line : text.split("\n"))
			{
				if (m == null)
				{
					m = new Message();
					m.topic = line;
				}
				else
				{
					m.addParam(line);
				}
			}
			return m;
		}

		void addParam(String line)
		{
			// The line is split at the first ": ". For example, "Host Name: Ann: 2" maps "Host
			// Name" to "Ann: 2". Lines without a name before ": " are dropped.
			int colon = line.indexOf(": ");
			if (colon > 0)
			{
				params.put(line.substring(0, colon), line.substring(colon + 2));
			}
		}
	}

	/**
	 * A control connection. Reads keep a partly received message across read timeouts.
	 */
	static class Connection
	{
		final Socket socket;
		final String ip;
		private final InputStream in;
		private final OutputStream out;
		/**
		 * Writes happen on the service's sender thread, never on the caller's (the UI thread
		 * calls the binder in-process).
		 */
		private final Executor sender;
		/**
		 * The partial line and the pending message persist across calls, so a read timeout in the
		 * middle of a message loses nothing.
		 */
		private final ByteArrayOutputStream line = new ByteArrayOutputStream();
		private Message pending;
		volatile boolean closed = false;
		/**
		 * Player number on the host; 0 until joined.
		 */
		int playerNumber = 0;

		Connection(Socket socket, Executor sender) throws IOException
		{
			this.socket = socket;
			this.sender = sender;
			// The peer's address. The host compares it with a slot's stored address and reports it
			// in MultiplayerClientInfo.
			this.ip = socket.getInetAddress().getHostAddress();
			// Short socket timeouts make reads wake up regularly, so readMessage can count silence
			// and notice close.
			socket.setSoTimeout(LightRacerConstants.TCP_READ_TIMEOUT);
			in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		void send(String topic, String... params)
		{
			// The message is formatted on the caller's thread and written later on the sender
			// thread.
			final byte[] data = Message.format(topic, params);
			queue(new Runnable()
			{
				public void run()
				{
					write(data);
				}
			});
		}

		/**
		 * Sends the message, then closes the connection.
		 */
		void sendAndClose(String topic)
		{
			final byte[] data = Message.format(topic);
			queue(new Runnable()
			{
				public void run()
				{
					write(data);
					// Closing happens on the sender thread after the write, so messages queued
					// earlier are sent first.
					close();
				}
			});
		}

		private void queue(Runnable r)
		{
			try
			{
				sender.execute(r);
			}
			catch (RejectedExecutionException e)
			{
				// the service is gone
				close();
			}
		}

		private void write(byte[] data)
		{
			// Writes queued after close are dropped.
			if (closed)
			{
				return;
			}
			try
			{
				out.write(data);
				out.flush();
			}
			catch (IOException e)
			{
				Log.d(TAG, "send failed: " + e.getMessage());
				// A failed write closes the connection, which makes its reader fail and end.
				close();
			}
		}

		/**
		 * Waits for the next message; fails when nothing at all arrives for timeout ms. Time is
		 * counted in read timeouts, each TCP_READ_TIMEOUT long.
		 */
		Message readMessage(int timeout) throws IOException
		{
			// The count is reset by any byte received. For example, with a timeout of five read
			// timeouts, the fifth consecutive empty read throws.
			int silentReads = 0;
			while (true)
			{
				int b;
				try
				{
					b = in.read();
				}
				catch (SocketTimeoutException e)
				{
					silentReads++;
					// The closed check lets another thread's close end the wait within one read
					// timeout.
					if (closed || silentReads * LightRacerConstants.TCP_READ_TIMEOUT >= timeout)
					{
						throw new IOException("connection lost");
					}
					continue;
				}
				silentReads = 0;
				if (b < 0)
				{
					throw new EOFException("connection closed");
				}
				// Bytes are gathered until the newline and only then decoded, so multibyte UTF-8
				// characters are never split.
				if (b != '\n')
				{
					line.write(b);
					continue;
				}
				String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
				line.reset();
				// A blank line before any topic is skipped rather than returned as an empty
				// message.
				if (text.length() == 0)
				{
					if (pending != null)
					{
						Message m = pending;
						pending = null;
						return m;
					}
				}
				else if (pending == null)
				{
					pending = new Message();
					pending.topic = text;
				}
				else
				{
					pending.addParam(text);
				}
			}
		}

		void close()
		{
			// closed is set before the socket closes, so readers see it when their read fails or
			// times out.
			closed = true;
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}
	}
}
