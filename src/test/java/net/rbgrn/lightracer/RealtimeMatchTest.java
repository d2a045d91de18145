package net.rbgrn.lightracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import net.rbgrn.lightracer.multiplayer.IMultiplayerService;
import net.rbgrn.lightracer.multiplayer.MultiplayerGameConfiguration;
import net.rbgrn.lightracer.multiplayer.MultiplayerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * A network match between two instances over loopback, each with the real MultiplayerService: the
 * host's game screen here (address 127.0.0.21) and the joined player's in a second JVM
 * (RealtimeMatchClientRun, 127.0.0.22), which joins through its service as the lobby does. Slots:
 * host 1, joined player 2, easy CPU 3. Mid-round the host pauses (Menu > Settings) and resumes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
public class RealtimeMatchTest {
	static final String KEY = MultiplayerService.PROPERTY_LOCAL_IP;
	static final String HOST_IP = "127.0.0.21";
	static final String CLIENT_IP = "127.0.0.22";
	static final String[] RESULT_KEYS = { "P1Score", "P2Score", "P3Score", "Winner", "Tie", "P2Name", "P3Name" };

	private ActivityController<LightRacerGameActivity> host;
	private MultiplayerService service;
	private Process clientJvm;

	@After
	public void tearDown() throws InterruptedException {
		if (clientJvm != null) clientJvm.destroyForcibly();
		if (host != null) {
			// the game thread ends first: releasing it in the middle of a frame would leave the
			// surface locked
			LightRacerGameThread thread = ((LightRacerView) host.get().findViewById(R.id.lightracer)).getThread();
			thread.setRunning(false);
			thread.join(10000);
			host.pause().stop().destroy();
		}
		if (service != null) service.onDestroy();
		System.clearProperty(KEY);
	}

	/** The interface the screens get when they bind to this instance's service. */
	static IMultiplayerService service(MultiplayerService s) {
		return IMultiplayerService.Stub.asInterface(s.onBind(null));
	}

	/** A game screen in the given mode, connected to the service bound in this instance. */
	static ActivityController<LightRacerGameActivity> start(String mode) {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(app.getString(R.string.key_pref_touch_input_mode), 0).commit();
		Intent intent = new Intent(app, LightRacerGameActivity.class)
				.putExtra(LightRacerGameActivity.INTENT_EXTRA_KEY_MODE, mode);
		ActivityController<LightRacerGameActivity> c =
				Robolectric.buildActivity(LightRacerGameActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle(); // service connected: hosting / joining starts
		return c;
	}

	static LightRacerWorld world(ActivityController<LightRacerGameActivity> c) {
		return ReflectionHelpers.getField(((LightRacerView) c.get().findViewById(R.id.lightracer)).getThread(), "world");
	}

	static void await(String what, long ms, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The results screen the game screen opened at the match end: its extras and texts. */
	static String results(ActivityController<LightRacerGameActivity> c) throws InterruptedException {
		await("the match end", 240000, () -> shadowOf(c.get()).peekNextStartedActivity() != null);
		Intent i = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(MultiplayerResultsActivity.class.getName(), i.getComponent().getClassName());
		StringBuilder sb = new StringBuilder();
		for (String key : RESULT_KEYS) sb.append(key).append('=').append(i.getExtras().get(key)).append(' ');
		sb.append("MPMatchCount=").append(RuntimeEnvironment.getApplication()
				.getSharedPreferences("SPAchievements", Context.MODE_PRIVATE).getInt("MPMatchCount", 0));
		MultiplayerResultsActivity screen = Robolectric.buildActivity(MultiplayerResultsActivity.class, i)
				.setup().get();
		sb.append(" | ").append(((TextView) screen.findViewById(R.id.scores_text)).getText())
				.append(" | ").append(((TextView) screen.findViewById(R.id.winner_text)).getText());
		return sb.toString().replace('\n', '/');
	}

	@Test
	public void bothInstancesPlayOnAfterTheHostPausesAndEndWithTheSameResults() throws Exception {
		System.setProperty(KEY, HOST_IP);
		service = MultiplayerLobbyTest.bindableService();
		MultiplayerGameConfiguration config = new MultiplayerGameConfiguration();
		config.setHostName("Hoster");
		config.setSpeed(4);
		config.setP2State(1); // open
		config.setP3State(2); // CPU easy
		IMultiplayerService mp = service(service);
		mp.updateGameConfiguration(config);

		File out = File.createTempFile("mpclient", ".txt");
		out.deleteOnExit();
		clientJvm = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Xmx1g",
				"-Drobolectric.usePreinstrumentedJars=false", "--add-opens=java.base/java.io=ALL-UNNAMED",
				"-Dmaven.repo.local=" + System.getProperty("maven.repo.local"), "-D" + KEY + "=" + CLIENT_IP,
				"org.junit.runner.JUnitCore", RealtimeMatchClientRun.class.getName())
				.redirectErrorStream(true).redirectOutput(out).start();
		String hostResults;
		try {
			await("the player to join", 240000, () -> {
				try {
					return mp.getGameConfiguration().getP2State() == 5;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			host = start(LightRacerGameActivity.MODE_NET_HOST);
			LightRacerWorld world = world(host);
			await("round 1 in play", 240000, () -> world.gameState == 3);

			// Menu > Settings, back after a second, Resume: the round goes on
			shadowOf(host.get()).clickMenuItem(2);
			assertEquals(LightRacerPreferencesActivity.class.getName(),
					shadowOf(host.get()).getNextStartedActivity().getComponent().getClassName());
			host.pause();
			long back = System.currentTimeMillis() + 1000;
			await("a second", 2000, () -> System.currentTimeMillis() > back);
			host.resume();
			shadowOf(Looper.getMainLooper()).idle();
			shadowOf(host.get()).clickMenuItem(1);
			Player racer2 = world.getPlayer(2);
			int turn = racer2.curDirection <= 2 ? (racer2.x < world.width / 2 ? 3 : 4)
					: (racer2.y < world.height / 2 ? 2 : 1);
			OutputStream toClient = clientJvm.getOutputStream();
			toClient.write((turn + "\n").getBytes());
			toClient.flush();
			// the joined player's turn steers its racer here, in the same round
			await("the joined player's turn", 3000, () -> racer2.curDirection == turn);
			assertEquals(1, world.level);
			hostResults = results(host);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", client: " + new String(Files.readAllBytes(out.toPath())), e);
		}

		assertTrue("client JVM still running", clientJvm.waitFor(60, TimeUnit.SECONDS));
		String clientOutput = new String(Files.readAllBytes(out.toPath()));
		assertEquals(clientOutput, 0, clientJvm.exitValue());
		String clientResults = clientOutput.replaceAll("(?s).*RESULTS (.*?)\n.*", "$1");
		// 3 rounds won in all, the same on both; each instance counted its match
		assertEquals(hostResults, clientResults);
		assertTrue(hostResults, hostResults.matches(".*P2Name=Joiner P3Name=CPU MPMatchCount=1 \\| .*"));
		String[] r = hostResults.split("[ =]");
		assertEquals(3, Integer.parseInt(r[1]) + Integer.parseInt(r[3]) + Integer.parseInt(r[5]));
	}
}
