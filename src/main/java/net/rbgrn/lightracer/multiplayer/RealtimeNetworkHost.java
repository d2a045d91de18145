/*
 * Runs the host's end of a match over UDP. beginHosting() opens one port per joined client slot
 * with a daemon receiver each, which feeds the client's numbered turns into a RemoteInputSource
 * read by that slot's racer, tracks when the client was last heard and reports first contact and
 * loss through RTHostCallback. updateClients() packs the whole world into one datagram after each
 * tick and sends it to every joined client. The static sCurrent carries input sources and the
 * packet counter from a paused host to the one made on resume.
 */
package net.rbgrn.lightracer.multiplayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import android.util.Log;

import net.rbgrn.lightracer.Decimator;
import net.rbgrn.lightracer.GameObject;
import net.rbgrn.lightracer.LightRacerConstants;
import net.rbgrn.lightracer.LightRacerWorld;
import net.rbgrn.lightracer.Player;
import net.rbgrn.lightracer.PlayerInputSource;
import net.rbgrn.lightracer.items.LightRacerItem;
import net.rbgrn.lightracer.maps.MapObject;

/**
 * The host's side of a running network match. Each joined client sends its turns (and a
 * heartbeat) by UDP to the host's data port for its player number (P2 or P3); the host sends
 * the whole world to each client's data port after every tick.
 * 
 * World packet: protocol version, sequence number, game state, level, levels, the three match
 * scores, the winning player number, then each object as type, sub type, id, length and the
 * bytes of its NetworkObjectData.
 * Client packet: kind (direction or disconnect), player number, the number of the client's latest
 * turn and its direction.
 */
public class RealtimeNetworkHost {
	private static final String TAG = "RealtimeNetworkHost";

	/** Client packet kinds */
	static final byte PACKET_DIRECTION = 1;
	static final byte PACKET_DISCONNECT = 2;

	/** A joined client not heard from for this long is lost. */
	static final int CONNECTION_LOST_DELAY = LightRacerConstants.MULTIPLAYER_CLIENT_HEARTBEAT_DELAY * 5;

	/** How long a receive waits before the loss check runs */
	static final int RECEIVE_TIMEOUT = 250;

	/** Set once every joined client has been heard from. The game thread waits on it. */
	public volatile boolean allClientsConnected = false;

	private RTHostCallback callback;
	/**
	 * Indexed by player number directly; only slots 2 and 3 are used, and a null entry means no
	 * client plays that slot.
	 */
	private final String[] clientIps = new String[4];
	private final RemoteInputSource[] inputSources = new RemoteInputSource[4];
	private final DatagramSocket[] sockets = new DatagramSocket[4];
	private final InetSocketAddress[] clientAddresses = new InetSocketAddress[4];
	private final boolean[] heard = new boolean[4];
	/**
	 * Cleared whenever the client is heard again, so a later silence is reported once more.
	 */
	private final boolean[] lost = new boolean[4];
	private final long[] lastHeardMs = new long[4];
	private volatile boolean hosting = false;

	/**
	 * Reused for every world packet, so updateClients must not run on two threads at once.
	 */
	private final byte[] packetData = new byte[LightRacerConstants.MULTIPLAYER_DATA_MAX_PACKET_SIZE];
	/**
	 * Counts world packets; the client keeps only packets numbered above the last one it accepted.
	 */
	private int sequence = 0;

	/** The host of the match in play until it is released; the game screen makes a new one on resume. */
	private static RealtimeNetworkHost sCurrent;

	/**
	 * @param p2ip address of the client playing player 2, or null if no client plays it
	 * @param p3ip address of the client playing player 3, or null if no client plays it
	 */
	public RealtimeNetworkHost(String p2ip, String p3ip) {
		clientIps[2] = p2ip;
		clientIps[3] = p3ip;
		RealtimeNetworkHost previous = sCurrent;
		if (previous != null) {
			// The match goes on after a pause: its racers keep reading the same input sources and
			// the clients keep counting the world packets on from the last one.
			inputSources[2] = previous.inputSources[2];
			inputSources[3] = previous.inputSources[3];
			sequence = previous.sequence;
		} else {
			inputSources[2] = new RemoteInputSource();
			inputSources[3] = new RemoteInputSource();
		}
		// The newest host always becomes current, whether or not the previous one was released.
		sCurrent = this;
	}

	public void setCallback(RTHostCallback callback) {
		this.callback = callback;
	}

	/**
	 * The input source that player 2's or player 3's client turns drive.
	 */
	public PlayerInputSource getInputSource(int playerNumber) {
		if (playerNumber == 2 || playerNumber == 3) {
			// Other player numbers are not driven by a client and get null.
			return inputSources[playerNumber];
		}
		return null;
	}

	/**
	 * Opens the data port of each joined client's player number and listens for its packets.
	 * With no joined client, all clients count as connected at once.
	 */
	public void beginHosting() {
		hosting = true;
		String localIp = MultiplayerService.getLocalIp();
		for (int n = 2; n <= 3; n++) {
			if (clientIps[n] == null) {
				continue;
			}
			// Fresh flags for each hosting run, so a client must be heard again before the match
			// starts.
			heard[n] = false;
			lost[n] = false;
			try {
				clientAddresses[n] = new InetSocketAddress(InetAddress.getByName(clientIps[n]),
						LightRacerConstants.MULTIPLAYER_GAME_DATA_CLIENT_PORT);
				// Each slot has its own port, so the port a packet reaches already tells the
				// player; the receiver still checks the packet's player byte.
				int port = n == 2 ? LightRacerConstants.MULTIPLAYER_GAME_DATA_P2_PORT
						: LightRacerConstants.MULTIPLAYER_GAME_DATA_P3_PORT;
				DatagramSocket socket = new DatagramSocket(null);
				socket.bind(localIp == null ? new InetSocketAddress(port)
						: new InetSocketAddress(InetAddress.getByName(localIp), port));
				socket.setSoTimeout(RECEIVE_TIMEOUT);
				sockets[n] = socket;
				startReceiver(n, socket);
			} catch (IOException e) {
				Log.e(TAG, "Unable to host player " + n, e);
			}
		}
		// Needed for the case with no joined client, where no receiver would ever call it.
		checkAllConnected();
	}

	/**
	 * Closes the data ports; the receivers end.
	 */
	public void endHosting() {
		// Clearing hosting stops updateClients and the receiver loops; closing a socket makes a
		// blocked receive throw so its thread ends.
		hosting = false;
		for (int n = 2; n <= 3; n++) {
			DatagramSocket socket = sockets[n];
			sockets[n] = null;
			if (socket != null) {
				socket.close();
			}
		}
	}

	public void release() {
		endHosting();
		// Only the current host clears sCurrent, so releasing an older one does not drop state a
		// newer host took over.
		if (sCurrent == this) {
			sCurrent = null;
		}
		callback = null;
		inputSources[2] = null;
		inputSources[3] = null;
	}

	private void startReceiver(final int playerNumber, final DatagramSocket socket) {
		Thread t = new Thread("RTHost-P" + playerNumber) {
			public void run() {
				byte[] buf = new byte[16];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				while (hosting && !socket.isClosed()) {
					try {
						packet.setLength(buf.length);
						socket.receive(packet);
						// Short packets and ones naming another player are ignored; they neither
						// count as hearing the client nor carry a turn.
						if (packet.getLength() >= 7 && buf[1] == playerNumber) {
							received(playerNumber, buf);
						}
					} catch (SocketTimeoutException e) {
						// no packet this time, fall through to the loss check
					} catch (IOException e) {
						break;
					}
					// Runs after every packet or timeout, so at least every RECEIVE_TIMEOUT ms.
					checkLost(playerNumber);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private void received(int playerNumber, byte[] buf) {
		// Any packet, a disconnect included, updates the last-heard time.
		lastHeardMs[playerNumber] = System.currentTimeMillis();
		if (buf[0] == PACKET_DISCONNECT) {
			connectionLost(playerNumber);
			return;
		}
		lost[playerNumber] = false;
		if (!heard[playerNumber]) {
			heard[playerNumber] = true;
			Log.d(TAG, "Heard from player " + playerNumber);
			checkAllConnected();
		}
		RemoteInputSource input = inputSources[playerNumber];
		if (input != null) {
			// Bytes 2 to 5 hold the turn number and byte 6 the direction, as the client's send()
			// writes them.
			input.received(ByteBuffer.wrap(buf, 2, 4).getInt(), buf[6]);
		}
	}

	private void checkLost(int playerNumber) {
		// A client never heard from is never reported lost, however long it stays silent.
		if (heard[playerNumber] && !lost[playerNumber]
				&& System.currentTimeMillis() - lastHeardMs[playerNumber] > CONNECTION_LOST_DELAY) {
			connectionLost(playerNumber);
		}
	}

	private void connectionLost(int playerNumber) {
		// Reported once per outage; a disconnect from a client never heard is ignored.
		if (lost[playerNumber] || !heard[playerNumber]) {
			return;
		}
		lost[playerNumber] = true;
		Log.d(TAG, "Lost connection to player " + playerNumber);
		RTHostCallback cb = callback;
		if (cb != null) {
			cb.connectionLost(playerNumber);
		}
	}

	/**
	 * Synchronized because beginHosting and both receiver threads call it; without it
	 * allClientsConnected() could fire twice.
	 */
	private synchronized void checkAllConnected() {
		if (allClientsConnected) {
			return;
		}
		for (int n = 2; n <= 3; n++) {
			if (clientIps[n] != null && !heard[n]) {
				return;
			}
		}
		allClientsConnected = true;
		RTHostCallback cb = callback;
		if (cb != null) {
			cb.allClientsConnected();
		}
	}

	/**
	 * Sends the world's game state and objects to every joined client. Objects past
	 * MULTIPLAYER_WORLD_MAX_NET_OBJECTS or past the packet size are left out.
	 */
	public void updateClients(LightRacerWorld world) {
		if (!hosting) {
			return;
		}
		ByteBuffer buf = ByteBuffer.wrap(packetData);
		buf.put((byte) LightRacerConstants.MULTIPLAYER_PROTOCOL_VERSION);
		// Pre-increment makes the first packet 1, above the client's starting value 0.
		buf.putInt(++sequence);
		buf.put(world.gameState);
		buf.putShort((short) world.level);
		buf.putShort((short) world.levels);
		buf.putInt(world.p1Score);
		buf.putInt(world.p2Score);
		buf.putInt(world.p3Score);
		buf.put((byte) world.winningPlayerNumber);
		// The count is not known yet: two zero bytes hold its place and are overwritten at the
		// end.
		int countPos = buf.position();
		buf.putShort((short) 0);
		int count = 0;

		Player[] players = world.players;
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				// Players and the decimator carry sub type 0; items and map objects carry
				// getType(), which the client uses to choose the class.
				count += putObject(buf, count, players[i], (byte) 0);
			}
		}
		LightRacerItem[] items = world.items;
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				count += putObject(buf, count, items[i], items[i].getType());
			}
		}
		MapObject[] mapObjects = world.mapObjects;
		if (mapObjects != null) {
			for (int i = 0; i < mapObjects.length; i++) {
				count += putObject(buf, count, mapObjects[i], mapObjects[i].getType());
			}
		}
		Decimator decimator = world.decimator;
		if (decimator != null) {
			count += putObject(buf, count, decimator, (byte) 0);
		}
		// The absolute put leaves position at the end of the data, which is the length sent.
		buf.putShort(countPos, (short) count);

		int length = buf.position();
		for (int n = 2; n <= 3; n++) {
			DatagramSocket socket = sockets[n];
			if (socket != null && clientAddresses[n] != null) {
				try {
					socket.send(new DatagramPacket(packetData, length, clientAddresses[n]));
				} catch (IOException e) {
					// a client not listening (yet) only misses this tick
				}
			}
		}
	}

	/**
	 * Writes one object and returns 1, or returns 0 if it has no network data or does not fit.
	 */
	private int putObject(ByteBuffer buf, int count, GameObject object, byte subType) {
		// Past the limit later objects are dropped, so the order players, items, map objects,
		// decimator decides what is left out.
		if (count >= LightRacerConstants.MULTIPLAYER_WORLD_MAX_NET_OBJECTS) {
			return 0;
		}
		NetworkObjectData data = object.getNetworkObjectData();
		if (data == null) {
			return 0;
		}
		int length = data.getLength();
		// Eight header bytes: type, sub type, four-byte id, two-byte length, so an object with 12
		// data bytes needs 20 left; a smaller object after a skipped one can still fit.
		if (buf.remaining() < 8 + length) {
			return 0;
		}
		buf.put(data.type);
		buf.put(subType);
		buf.putInt(data.id);
		buf.putShort((short) length);
		buf.put(data.objectData, 0, length);
		return 1;
	}

	/**
	 * The direction the client last asked for. A direction is taken once, by its sequence number,
	 * so heartbeats that repeat it do not bring it back after a reset.
	 */
	private static class RemoteInputSource implements PlayerInputSource {
		private volatile int nextDirection;
		private int lastSequence = 0;

		synchronized void received(int sequence, int direction) {
			// Equal or older numbers are ignored: with lastSequence 5, a packet numbered 5 or 4
			// changes nothing.
			if (sequence > lastSequence) {
				lastSequence = sequence;
				nextDirection = direction;
			}
		}

		/**
		 * Read by the game thread without the lock; volatile makes the receiver's latest write
		 * visible.
		 */
		public int getNextDirection() {
			return nextDirection;
		}

		public void setPlayerAttached(Player player) {
		}

		public void reset() {
			nextDirection = LightRacerConstants.NO_DIRECTION;
		}
	}
}
