/*
 * Runs the joined player's end of a match over UDP. connect() binds the fixed client port and
 * starts a daemon thread that sends heartbeats, receives world packets and watches for silence.
 * The thread keeps only the newest world, by sequence number, in received; the game thread's
 * updateWorld copies it out under the same lock and decodes it, reusing objects and data buffers
 * cached by type, sub type and id. sendNextDirection and the heartbeat share one turn counter, so
 * the host can tell new turns from repeats.
 */
package net.rbgrn.lightracer.multiplayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.HashMap;

import android.util.Log;

import net.rbgrn.lightracer.Decimator;
import net.rbgrn.lightracer.GameObject;
import net.rbgrn.lightracer.LightRacerConstants;
import net.rbgrn.lightracer.LightRacerWorld;
import net.rbgrn.lightracer.Player;
import net.rbgrn.lightracer.items.InvincibilityItem;
import net.rbgrn.lightracer.items.LightRacerItem;
import net.rbgrn.lightracer.items.SpeedBoostItem;
import net.rbgrn.lightracer.items.TrailDropItem;
import net.rbgrn.lightracer.maps.LaserSweep;
import net.rbgrn.lightracer.maps.MapObject;
import net.rbgrn.lightracer.maps.Portal;
import net.rbgrn.lightracer.maps.PowerBox;
import net.rbgrn.lightracer.maps.PowerLine;

/**
 * The joined player's side of a running network match: sends the local racer's turns to the
 * host (repeated with each heartbeat) and applies the latest world the host sent.
 * The packet layouts are described in RealtimeNetworkHost.
 */
public class RealtimeNetworkClient {
	private static final String TAG = "RealtimeNetworkClient";

	/** Set once the first world from the host has arrived; cleared when the host is lost. */
	public volatile boolean isConnected = false;

	private RTClientCallback callback;
	private final String hostIp;
	private final int playerNumber;
	private volatile DatagramSocket socket;
	private InetSocketAddress hostAddress;

	/**
	 * Each turn gets a new number, so the host applies it once however many heartbeats repeat it;
	 * lastDirection is that turn's direction.
	 */
	private int directionSequence = 0;
	private int lastDirection = 0;

	/** latest world received, guarded by itself */
	private final byte[] received = new byte[LightRacerConstants.MULTIPLAYER_DATA_MAX_PACKET_SIZE];
	/**
	 * receivedLength, receivedSequence and hasNewWorld are used only under the received lock;
	 * receivedSequence only grows, so an older or duplicate datagram is dropped.
	 */
	private int receivedLength = 0;
	private int receivedSequence = 0;
	private boolean hasNewWorld = false;
	/**
	 * The game thread's own copy, decoded outside the lock so the receiver is not held up while
	 * objects update.
	 */
	private final byte[] applying = new byte[LightRacerConstants.MULTIPLAYER_DATA_MAX_PACKET_SIZE];

	/** objects made from the host's data, by type and id */
	private final HashMap<Long, GameObject> cache = new HashMap<Long, GameObject>();
	/**
	 * Each object's receive buffer is reused from packet to packet and replaced only when a packet
	 * carries more bytes than it holds.
	 */
	private final HashMap<Long, NetworkObjectData> dataCache = new HashMap<Long, NetworkObjectData>();

	public RealtimeNetworkClient(String hostIp, int playerNumber) {
		this.hostIp = hostIp;
		this.playerNumber = playerNumber;
	}

	public void setCallback(RTClientCallback callback) {
		this.callback = callback;
	}

	/**
	 * Opens this device's data port and starts listening to the host and sending heartbeats.
	 * Returns at once; connected() is called when the host's first world arrives.
	 */
	public void connect() {
		try {
			// Player 3 sends to the host's P3 port and any other player number to the P2 port.
			hostAddress = new InetSocketAddress(InetAddress.getByName(hostIp),
					playerNumber == 3 ? LightRacerConstants.MULTIPLAYER_GAME_DATA_P3_PORT
							: LightRacerConstants.MULTIPLAYER_GAME_DATA_P2_PORT);
			String localIp = MultiplayerService.getLocalIp();
			int port = LightRacerConstants.MULTIPLAYER_GAME_DATA_CLIENT_PORT;
			// Bound to the fixed client port because the host sends worlds there; a known local IP
			// picks the interface, otherwise all interfaces are used.
			DatagramSocket s = new DatagramSocket(null);
			s.bind(localIp == null ? new InetSocketAddress(port)
					: new InetSocketAddress(InetAddress.getByName(localIp), port));
			// The timeout makes receive return at least every RECEIVE_TIMEOUT ms, so heartbeats
			// and the loss check run even when the host is silent.
			s.setSoTimeout(RealtimeNetworkHost.RECEIVE_TIMEOUT);
			// Set before the thread starts, since the receiver loops only while socket still
			// equals its own socket.
			socket = s;
			startReceiver(s);
		} catch (IOException e) {
			Log.e(TAG, "Unable to connect to host " + hostIp, e);
		}
	}

	/**
	 * Tells the host this player leaves and closes the data port.
	 */
	public void close() {
		DatagramSocket s = socket;
		// Clearing socket ends the receiver loop; closing it makes a blocked receive throw, which
		// also breaks the loop.
		socket = null;
		if (s != null) {
			send(s, RealtimeNetworkHost.PACKET_DISCONNECT);
			s.close();
		}
		isConnected = false;
	}

	public void release() {
		close();
		callback = null;
	}

	/**
	 * Sends the local racer's next direction to the host.
	 */
	public void sendNextDirection(int direction) {
		// Counter and direction change together under this lock, which send() also takes, so a
		// packet never pairs a new number with an old direction.
		synchronized (this) {
			directionSequence++;
			lastDirection = direction;
		}
		DatagramSocket s = socket;
		if (s != null) {
			// Sent at once; if this datagram is lost, the next heartbeat carries the same number
			// and direction.
			send(s, RealtimeNetworkHost.PACKET_DIRECTION);
		}
	}

	private void send(DatagramSocket s, byte kind) {
		// Seven bytes: kind, player number, the turn number as a big-endian int, then the
		// direction byte.
		byte[] buf = new byte[7];
		ByteBuffer bb = ByteBuffer.wrap(buf);
		synchronized (this) {
			bb.put(kind);
			bb.put((byte) playerNumber);
			bb.putInt(directionSequence);
			bb.put((byte) lastDirection);
		}
		try {
			s.send(new DatagramPacket(buf, buf.length, hostAddress));
		} catch (IOException e) {
			// lost packets are made up by the next heartbeat
		}
	}

	private void startReceiver(final DatagramSocket s) {
		Thread t = new Thread("RTClient") {
			public void run() {
				byte[] buf = new byte[LightRacerConstants.MULTIPLAYER_DATA_MAX_PACKET_SIZE];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				// Zero makes the first pass send a heartbeat at once, which is how the host first
				// hears of this client.
				long lastHeartbeat = 0;
				long lastReceived = System.currentTimeMillis();
				while (socket == s) {
					long now = System.currentTimeMillis();
					if (now - lastHeartbeat >= LightRacerConstants.MULTIPLAYER_CLIENT_HEARTBEAT_DELAY) {
						send(s, RealtimeNetworkHost.PACKET_DIRECTION);
						lastHeartbeat = now;
					}
					try {
						// Restores full capacity, since receive shrank the length to the previous
						// datagram's size.
						packet.setLength(buf.length);
						s.receive(packet);
						int length = packet.getLength();
						// Needs at least the version byte and sequence int; packets of another
						// protocol version do not count as hearing from the host.
						if (length >= 5 && buf[0] == LightRacerConstants.MULTIPLAYER_PROTOCOL_VERSION) {
							lastReceived = System.currentTimeMillis();
							int sequence = ByteBuffer.wrap(buf, 1, 4).getInt();
							synchronized (received) {
								// If packet 12 arrives after 13, it is dropped; a world not yet
								// applied is overwritten by a newer one.
								if (sequence > receivedSequence) {
									receivedSequence = sequence;
									System.arraycopy(buf, 0, received, 0, length);
									receivedLength = length;
									hasNewWorld = true;
								}
							}
							// Fires on the first valid packet, and again when the host is heard
							// after a loss.
							if (!isConnected) {
								isConnected = true;
								RTClientCallback cb = callback;
								if (cb != null) {
									cb.connected();
								}
							}
						}
					} catch (SocketTimeoutException e) {
						// nothing this time
					} catch (IOException e) {
						break;
					}
					// Checked only while connected, and isConnected is then cleared, so
					// connectionLost() is called once per outage.
					if (isConnected && System.currentTimeMillis() - lastReceived
							> RealtimeNetworkHost.CONNECTION_LOST_DELAY) {
						isConnected = false;
						Log.d(TAG, "Lost connection to host");
						RTClientCallback cb = callback;
						if (cb != null) {
							cb.connectionLost();
						}
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Forgets the objects made so far, so that after the world is cleared for a new round the
	 * host's objects are made again.
	 */
	public void clearCache() {
		cache.clear();
		dataCache.clear();
	}

	/**
	 * Moves the world's clock on and applies the latest world from the host, if a new one came.
	 * 
	 * @return true if objects not seen before were created; they still need initializing.
	 */
	public boolean updateWorld(LightRacerWorld world) {
		// The clock advances on every call, new world or not; nanoTime gives a monotonic
		// millisecond count.
		long now = System.nanoTime() / 1000000;
		world.curTickMs = now;
		world.tickDelta = now - world.lastTickMs;
		world.lastTickMs = now;

		int length;
		synchronized (received) {
			if (!hasNewWorld) {
				return false;
			}
			hasNewWorld = false;
			length = receivedLength;
			// Copied under the lock and decoded outside it, so the receiver can store the next
			// world meanwhile.
			System.arraycopy(received, 0, applying, 0, length);
		}

		ByteBuffer buf = ByteBuffer.wrap(applying, 0, length);
		// Skips the version byte and four-byte sequence already checked by the receiver.
		buf.position(5);
		// These reads must follow the host's write order in updateClients exactly.
		world.gameState = buf.get();
		world.level = buf.getShort();
		world.levels = buf.getShort();
		world.p1Score = buf.getInt();
		world.p2Score = buf.getInt();
		world.p3Score = buf.getInt();
		world.winningPlayerNumber = buf.get();
		int count = buf.getShort();

		boolean created = false;
		// Each list is sized for the worst case of count objects of one kind and trimmed after the
		// loop.
		Player[] players = new Player[count];
		int numPlayers = 0;
		LightRacerItem[] items = new LightRacerItem[count];
		int numItems = 0;
		MapObject[] mapObjects = new MapObject[count];
		int numMapObjects = 0;
		Decimator decimator = null;

		for (int i = 0; i < count; i++) {
			byte type = buf.get();
			byte subType = buf.get();
			int id = buf.getInt();
			int dataLength = buf.getShort();
			// Type sits in bits 40 and up, sub type in bits 32 to 39, id in the low 32, so one id
			// under two types gets two entries; masking keeps a negative id out of the upper bits.
			// Type 2, sub type 3, id 7 gives (2 << 40) | (3 << 32) | 7.
			Long key = Long.valueOf(((long) type << 40) | ((long) (subType & 0xff) << 32) | (id & 0xffffffffL));

			GameObject object = cache.get(key);
			if (object != null && !isInWorld(world, object)) {
				// the game dropped it (a dead item or decimator), so it is made again
				object = null;
			}
			if (object == null) {
				object = create(type, subType, id);
				if (object == null) {
					// Unknown kinds are skipped by their length so the next header is read at the
					// right place.
					buf.position(buf.position() + dataLength);
					continue;
				}
				cache.put(key, object);
				created = true;
			}

			NetworkObjectData data = dataCache.get(key);
			// A cached buffer at least as large is reused.
			if (data == null || data.objectData.length < dataLength) {
				data = new NetworkObjectData(type, id, dataLength);
				dataCache.put(key, data);
			}
			// Reset before the copy so the object's update reads from byte 0.
			data.reset();
			buf.get(data.objectData, 0, dataLength);
			object.update(data);

			if (object instanceof Player) {
				players[numPlayers++] = (Player) object;
			} else if (object instanceof LightRacerItem) {
				items[numItems++] = (LightRacerItem) object;
			} else if (object instanceof MapObject) {
				mapObjects[numMapObjects++] = (MapObject) object;
			} else if (object instanceof Decimator) {
				decimator = (Decimator) object;
			}
		}

		// The old lists are kept to find objects this packet no longer includes; those are
		// released once the new lists are in place.
		GameObject[][] before = { world.players, world.items, world.mapObjects, { world.decimator } };
		world.players = copyOf(players, new Player[numPlayers]);
		world.items = copyOf(items, new LightRacerItem[numItems]);
		world.mapObjects = copyOf(mapObjects, new MapObject[numMapObjects]);
		world.decimator = decimator;

		// objects the host no longer sends are dropped
		for (GameObject[] list : before) {
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					if (list[i] != null && !isInWorld(world, list[i])) {
						list[i].release();
					}
				}
			}
		}
		// More cache entries than objects in this packet means some are stale; the sweep removes
		// any object not in the new world.
		if (cache.size() > count) {
			java.util.Iterator<GameObject> it = cache.values().iterator();
			while (it.hasNext()) {
				GameObject object = it.next();
				if (!isInWorld(world, object)) {
					it.remove();
				}
			}
		}
		return created;
	}

	/**
	 * Copies only the first to.length entries, the filled part of the worst-case array.
	 */
	private static <T> T[] copyOf(T[] from, T[] to) {
		System.arraycopy(from, 0, to, 0, to.length);
		return to;
	}

	/**
	 * Compares by identity; the decimator is tested first as it is in no list.
	 */
	private static boolean isInWorld(LightRacerWorld world, GameObject object) {
		if (object == world.decimator) {
			return true;
		}
		GameObject[][] lists = { world.players, world.items, world.mapObjects };
		for (GameObject[] list : lists) {
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					if (list[i] == object) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Makes an uninitialized object of the host's type and sub type.
	 */
	private static GameObject create(byte type, byte subType, int id) {
		if (type == 1) {
			return new Player(id);
		} else if (type == 2) {
			if (subType == LightRacerItem.TYPE_INVINCIBILITY) {
				return new InvincibilityItem(id);
			} else if (subType == LightRacerItem.TYPE_SPEED_BOOST) {
				return new SpeedBoostItem(id);
			} else if (subType == LightRacerItem.TYPE_TRAIL_DROP) {
				return new TrailDropItem(id);
			}
		} else if (type == 3) {
			if (subType == MapObject.TYPE_POWER_LINE) {
				return new PowerLine(id);
			} else if (subType == MapObject.TYPE_POWER_BOX) {
				return new PowerBox(id);
			} else if (subType == MapObject.TYPE_LASER_SWEEP) {
				return new LaserSweep(id);
			} else if (subType == MapObject.TYPE_PORTAL) {
				return new Portal(id);
			}
		} else if (type == 4) {
			return new Decimator(id);
		}
		Log.w(TAG, "Unknown object type " + type + "/" + subType);
		return null;
	}
}
