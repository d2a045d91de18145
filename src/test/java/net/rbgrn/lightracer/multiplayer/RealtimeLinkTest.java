/*
 * Runs a host and a client on two loopback addresses and checks the multiplayer link in order: the
 * client's heartbeat marks the host connected, a turn sent by the client steers racer 2 in the
 * host's world, and repeated host updates copy state into a separate client world, including
 * removed objects and a rebuild after clearing. Closing the client must report player 2 lost. A
 * second level build then checks slot numbering when only slot 3 is joined.
 */
package net.rbgrn.lightracer.multiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.rbgrn.lightracer.Decimator;
import net.rbgrn.lightracer.GameResources;
import net.rbgrn.lightracer.HumanInputSource;
import net.rbgrn.lightracer.LevelBuilder;
import net.rbgrn.lightracer.LightRacerWorld;
import net.rbgrn.lightracer.Player;
import net.rbgrn.lightracer.TrailSegment;
import net.rbgrn.lightracer.items.LightRacerItem;
import net.rbgrn.lightracer.items.SpeedBoostItem;
import net.rbgrn.lightracer.maps.PowerBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host and a client over loopback (host 127.0.0.11, client 127.0.0.12): the client's turns
 * steer racer 2 on the host, the client's world gets the host's racers, trails and objects, and a
 * client that leaves is reported while the host goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class RealtimeLinkTest {
	/**
	 * Each side has the property set to its own address just before it starts, so host and client
	 * use different local addresses.
	 */
	static final String KEY = MultiplayerService.PROPERTY_LOCAL_IP;
	static final String HOST_IP = "127.0.0.11";
	static final String CLIENT_IP = "127.0.0.12";

	private RealtimeNetworkHost host;
	private RealtimeNetworkClient client;

	@After
	public void tearDown() {
		// The client is released before the host, and the property is cleared so it cannot reach
		// later tests.
		if (client != null) client.release();
		if (host != null) host.release();
		System.clearProperty(KEY);
	}

	/**
	 * Polls every 10 ms for up to 5 seconds and fails the test, naming what it waited for, once
	 * that time passes.
	 */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(10);
		}
	}

	@Test
	public void clientSteersRacer2AndMirrorsHostWorldUntilItLeaves() throws Exception {
		GameResources res = new GameResources();
		res.loadResources(RuntimeEnvironment.getApplication());
		LightRacerWorld world = new LightRacerWorld();
		world.width = 320;
		world.height = 450;

		// The connection-lost callback can add to this list from another thread while await reads
		// it, so it is a copy-on-write list.
		final List<Integer> lost = new CopyOnWriteArrayList<Integer>();
		host = new RealtimeNetworkHost(CLIENT_IP, null);
		host.setCallback(new RTHostCallback() {
			public void allClientsConnected() {}
			public void connectionLost(int playerNumber) { lost.add(playerNumber); }
		});
		System.setProperty(KEY, HOST_IP);
		host.beginHosting();
		assertFalse(host.allClientsConnected);

		// slot 2 joined, slot 3 an easy CPU, map 3 (power box)
		MultiplayerGameConfiguration config = new MultiplayerGameConfiguration();
		config.setLevel(3);
		config.setP2State(5);
		config.setP3State(2);
		new LevelBuilder(new HumanInputSource(), res).buildMultiplayerLevel(config, world,
				host.getInputSource(2), host.getInputSource(3));
		// The item's y of 300 is what the client's copy is checked against later.
		world.items = new LightRacerItem[] { new SpeedBoostItem(60, 300, res) };
		world.decimator = new Decimator(world, res);
		world.gameState = 3;
		world.level = 2;
		world.p1Score = 1;

		client = new RealtimeNetworkClient(HOST_IP, 2);
		System.setProperty(KEY, CLIENT_IP);
		client.connect();
		await("the client's heartbeat", () -> host.allClientsConnected);

		// the client turns right; racer 2 (heading down) follows on the host
		final Player racer2 = world.getPlayer(2);
		assertEquals(2, racer2.curDirection);
		client.sendNextDirection(3);
		await("the turn", () -> host.getInputSource(2).getNextDirection() == 3);
		int startX = racer2.x;
		// Three ticks of 100 ms each, with tickDelta and curTickMs moved forward before each
		// update, so racer 2 takes the queued turn and moves; its x must grow, so direction 3
		// moves it toward larger x.
		for (int i = 0; i < 3; i++) {
			world.tickDelta = 100;
			world.curTickMs += 100;
			racer2.update(world);
		}
		assertEquals(3, racer2.curDirection);
		assertTrue(racer2.x > startX);

		final LightRacerWorld cw = new LightRacerWorld();
		// Each poll sends a fresh host update, so an update that has not yet reached the client is
		// simply repeated.
		await("the world on the client", () -> {
			host.updateClients(world);
			return client.updateWorld(cw);
		});
		assertTrue(client.isConnected);
		assertEquals(3, cw.gameState);
		assertEquals(2, cw.level);
		assertEquals(1, cw.p1Score);
		assertEquals(3, cw.players.length);
		for (int i = 0; i < 3; i++) {
			Player hp = world.players[i], cp = cw.players[i];
			assertEquals(hp.number, cp.number);
			assertEquals(hp.x, cp.x);
			assertEquals(hp.y, cp.y);
			assertEquals(hp.curDirection, cp.curDirection);
			// Trails are compared as strings so one mismatch shows the whole path on each side.
			assertEquals(trail(hp), trail(cp));
		}
		assertTrue(cw.items[0] instanceof SpeedBoostItem);
		assertEquals(300, cw.items[0].y);
		assertTrue(cw.mapObjects[0] instanceof PowerBox);
		assertTrue(cw.decimator != null);

		// the item is taken and the decimator leaves: the client drops both
		world.items = new LightRacerItem[0];
		world.decimator = null;
		await("the objects to go", () -> {
			host.updateClients(world);
			// Once the objects are gone, updateWorld is expected to return false while the
			// client's item list is empty and its decimator null.
			return !client.updateWorld(cw) && cw.items.length == 0 && cw.decimator == null;
		});
		assertEquals(3, cw.players.length);

		// a new round: the cleared world is built again from the host's objects
		cw.clear();
		// After the client world and cache are cleared, updateWorld must return true again, as it
		// did for the first world.
		client.clearCache();
		await("the objects again", () -> {
			host.updateClients(world);
			return client.updateWorld(cw);
		});
		assertEquals(3, cw.players.length);

		client.close();
		await("the lost player", () -> lost.size() == 1);
		assertEquals(Integer.valueOf(2), lost.get(0));
		// Losing one client leaves the host's connected flag set.
		assertTrue(host.allClientsConnected);

		// slot 2 closed, slot 3 joined: the one opponent is player 3, on slot 3's input
		config.setP2State(0);
		config.setP3State(5);
		LightRacerWorld w3 = new LightRacerWorld();
		w3.width = 320;
		w3.height = 450;
		new LevelBuilder(new HumanInputSource(), res).buildMultiplayerLevel(config, w3,
				host.getInputSource(2), host.getInputSource(3));
		// With slot 2 closed, only two racers are built, and the second keeps slot 3's number.
		assertEquals(2, w3.players.length);
		assertEquals(3, w3.players[1].number);
	}

	/**
	 * Writes each segment's id followed by its points as x,y pairs, so two trails match only when
	 * ids and points agree in order.
	 */
	private static String trail(Player p) {
		StringBuilder sb = new StringBuilder();
		for (TrailSegment seg : p.trails) {
			sb.append(seg.id).append(':');
			for (int i = 0; i < seg.path.size(); i++) {
				sb.append(seg.path.get(i).x).append(',').append(seg.path.get(i).y).append(' ');
			}
		}
		return sb.toString();
	}
}
