package net.rbgrn.lightracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import net.rbgrn.lightracer.multiplayer.IMultiplayerService;
import net.rbgrn.lightracer.multiplayer.MultiplayerGameConfiguration;
import net.rbgrn.lightracer.multiplayer.MultiplayerService;
import net.rbgrn.lightracer.multiplayer.RealtimeNetworkClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A network match between two instances over loopback: the host's game screen here (address
 * 127.0.0.21) and the joined player's in a second JVM (RealtimeMatchClientRun, 127.0.0.22).
 * The lobby's service is played by a binder that hands each screen the match settings and its
 * player number, as the lobby does once Start is pressed. Slots: host 1, joined player 2, easy
 * CPU 3.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class)
public class RealtimeMatchTest {
	static final String KEY = MultiplayerService.PROPERTY_LOCAL_IP;
	static final String HOST_IP = "127.0.0.21";
	static final String CLIENT_IP = "127.0.0.22";
	static final String[] RESULT_KEYS = { "P1Score", "P2Score", "P3Score", "Winner", "Tie", "P2Name", "P3Name" };

	private ActivityController<LightRacerGameActivity> host;
	private RealtimeNetworkClient joined;
	private Process clientJvm;

	@After
	public void tearDown() throws InterruptedException {
		if (clientJvm != null) clientJvm.destroyForcibly();
		if (joined != null) joined.release();
		if (host != null) {
			// the game thread ends first: releasing it in the middle of a frame would leave the
			// surface locked
			LightRacerGameThread thread = ((LightRacerView) host.get().findViewById(R.id.lightracer)).getThread();
			thread.setRunning(false);
			thread.join(10000);
			host.pause().stop().destroy();
		}
		System.clearProperty(KEY);
	}

	/** Plays the lobby's part for this process and starts a game screen in the given mode. */
	static ActivityController<LightRacerGameActivity> start(String mode, final int playerNumber) {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(app.getString(R.string.key_pref_touch_input_mode), 0).commit();
		final MultiplayerGameConfiguration config = new MultiplayerGameConfiguration();
		config.setHostName("Hoster");
		config.setSpeed(4);
		config.setP2State(5);
		config.setP2Name("Joiner");
		config.setP2ip(CLIENT_IP);
		config.setP3State(2);
		final IMultiplayerService lobby = (IMultiplayerService) Proxy.newProxyInstance(
				RealtimeMatchTest.class.getClassLoader(), new Class<?>[] { IMultiplayerService.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getGameConfiguration": return config;
					case "getPlayerNumber": return playerNumber;
					case "getHostIp": return HOST_IP;
					default: return null;
					}
				});
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, MultiplayerService.class), new Binder() {
					@Override
					public IInterface queryLocalInterface(String descriptor) {
						return lobby;
					}
				});
		Intent intent = new Intent(app, LightRacerGameActivity.class)
				.putExtra(LightRacerGameActivity.INTENT_EXTRA_KEY_MODE, mode);
		ActivityController<LightRacerGameActivity> c =
				Robolectric.buildActivity(LightRacerGameActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle(); // service connected: hosting / joining starts
		return c;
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
				.getSharedPreferences("SPAchievements", 0).getInt("MPMatchCount", 0));
		MultiplayerResultsActivity screen = Robolectric.buildActivity(MultiplayerResultsActivity.class, i)
				.setup().get();
		sb.append(" | ").append(((TextView) screen.findViewById(R.id.scores_text)).getText())
				.append(" | ").append(((TextView) screen.findViewById(R.id.winner_text)).getText());
		return sb.toString().replace('\n', '/');
	}

	@Test
	public void bothInstancesEndTheMatchWithTheSameResults() throws Exception {
		File out = File.createTempFile("mpclient", ".txt");
		out.deleteOnExit();
		clientJvm = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Xmx1g",
				"-Drobolectric.usePreinstrumentedJars=false", "--add-opens=java.base/java.io=ALL-UNNAMED",
				"-Dmaven.repo.local=" + System.getProperty("maven.repo.local"), "-D" + KEY + "=" + CLIENT_IP,
				"org.junit.runner.JUnitCore", RealtimeMatchClientRun.class.getName())
				.redirectErrorStream(true).redirectOutput(out).start();

		System.setProperty(KEY, HOST_IP);
		host = start(LightRacerGameActivity.MODE_NET_HOST, 1);
		String hostResults;
		try {
			hostResults = results(host);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", client: " + new String(Files.readAllBytes(out.toPath())));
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

	@Test
	public void aClientThatLeavesIsReportedAndTheHostPlaysOn() throws Exception {
		System.setProperty(KEY, HOST_IP);
		host = start(LightRacerGameActivity.MODE_NET_HOST, 1);
		System.setProperty(KEY, CLIENT_IP);
		joined = new RealtimeNetworkClient(HOST_IP, 2);
		joined.connect();
		await("the client to connect", 10000, () -> joined.isConnected);

		joined.close();
		await("the host to report the lost player", 10000,
				() -> "Lost connection to player 2".equals(ShadowToast.getTextOfLatestToast()));
		Thread.sleep(500);
		assertTrue(((LightRacerView) host.get().findViewById(R.id.lightracer)).getThread().getIsRunning());
		assertFalse(host.get().isFinishing());
	}
}
