/*
 * Tests the multiplayer host and its TCP control port, using real sockets on random 127.x.y.0/24
 * addresses. hostAndJoinFromTwoInstances hosts in this JVM and starts ClientSide in a second JVM
 * through JUnitCore. The two sides take turns: tellClient writes a line to the client's stdin, and
 * the client answers with "@@ word" on stdout, which a daemon reader thread puts into said for
 * expectClient to take in order. controlPortRules has no second JVM; it talks to the port directly
 * with connect and exchange and watches the service through its binder callbacks. The network runs
 * on real threads and the screens on the Robolectric looper, so waitFor alternates idling the
 * looper with real sleeps. setUp must set the address properties before it builds the service.
 */
package net.rbgrn.lightracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.swarmconnect.Swarm;

import net.rbgrn.lightracer.multiplayer.IMultiplayerService;
import net.rbgrn.lightracer.multiplayer.MultiplayerCallbackAdapter;
import net.rbgrn.lightracer.multiplayer.MultiplayerClientInfo;
import net.rbgrn.lightracer.multiplayer.MultiplayerGameConfiguration;
import net.rbgrn.lightracer.multiplayer.MultiplayerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Multiplayer lobby between two instances of the app, each in its own JVM: this test hosts, and
 * starts a second JVM running {@link ClientSide}, which finds the game and joins it. Each
 * instance has its own address on 127.x.y.0/24 (random, so parallel runs do not meet) and
 * broadcasts to 127.255.255.255.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiplayerLobbyTest {
    /**
     * A loopback broadcast address, reachable by the sockets of both JVMs whatever net was drawn.
     */
    static final String BROADCAST = "127.255.255.255";
    /**
     * The store listing that openFromMenu marks as owned, so the multiplayer button opens its
     * dialog instead of a purchase.
     */
    static final int LISTING_MULTIPLAYER = 258;

    /**
     * The address prefix with a trailing dot; the host is at suffix 1, the client JVM at 2 and
     * extra raw sockets at 3.
     */
    private String net;
    /**
     * Built directly in setUp and registered for binding, so the screens and the test share this
     * one instance.
     */
    private MultiplayerService service;
    private Process client;
    /**
     * Filled by the reader thread with each word the client printed, plus "EOF" when its output
     * ends; expectClient takes the words in order.
     */
    private final LinkedBlockingQueue<String> said = new LinkedBlockingQueue<String>();
    /**
     * The client's whole output, quoted in failure messages; a StringBuffer because the reader
     * thread appends while the test thread reads.
     */
    private final StringBuffer clientOutput = new StringBuffer();

    @Before
    public void setUp() {
        Random r = new Random();
        // Each octet is drawn from 1 to 250, for example 127.17.203., so parallel runs are
        // unlikely to share a subnet.
        net = "127." + (1 + r.nextInt(250)) + "." + (1 + r.nextInt(250)) + ".";
        // Set before the next line builds the service, so the host listens on net + "1".
        System.setProperty(MultiplayerService.PROPERTY_LOCAL_IP, net + "1");
        System.setProperty(MultiplayerService.PROPERTY_BROADCAST_IP, BROADCAST);
        service = bindableService();
    }

    @After
    public void tearDown() {
        // The service was built by hand rather than bound, so the test ends it itself.
        service.onDestroy();
        System.clearProperty(MultiplayerService.PROPERTY_LOCAL_IP);
        System.clearProperty(MultiplayerService.PROPERTY_BROADCAST_IP);
        Swarm.reset();
        if (client != null) {
            // Kills a client JVM that is still blocked on stdin after a failed test, so it does
            // not outlive the run.
            client.destroyForcibly();
        }
    }

    /** The service as the screens bind to it (Robolectric does not create bound services). */
    static MultiplayerService bindableService() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric builds and creates the service; registering its binder makes any bindService
        // for this component connect to this same instance.
        MultiplayerService s = Robolectric.buildService(MultiplayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MultiplayerService.class), s.onBind(null));
        return s;
    }

    /** Multiplayer bought by the test's own call, then main menu > Multiplayer > the button. */
    static Intent openFromMenu(int button) {
        // Marks multiplayer as owned before the menu loads its inventory.
        Swarm.setItemOwned(LISTING_MULTIPLAYER, true);
        Context app = RuntimeEnvironment.getApplication();
        // With the splash off, the menu is up right after setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_pref_show_splash_screen), false).commit();
        Activity menu = Robolectric.buildActivity(LightRacerMainMenuActivity.class).setup().get();
        menu.findViewById(R.id.multiplayer_button).performClick();
        // The dialog opens only after the looper has run the inventory check behind the button.
        waitFor("multiplayer dialog", () -> ShadowDialog.getLatestDialog() instanceof MultiplayerDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        // peek leaves the intent queued; the get on the next line removes it and returns it.
        waitFor("screen opened", () -> shadowOf(menu).peekNextStartedActivity() != null);
        return shadowOf(menu).getNextStartedActivity();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The default of 600 tries is roughly 600 × 0.15 s, about 90 s.
        waitFor(what, 600, condition);
    }

    /** Runs the main looper until the condition holds (tries of about 0.15 s); the network runs on real threads. */
    static void waitFor(String what, int tries, BooleanSupplier condition) {
        for (int i = 0; i < tries; i++) {
            // Advances the looper's clock by 100 ms, running posted work, before checking, so
            // results posted by network threads reach the screens.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A real 50 ms pause that gives the socket threads time to run.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only after every try found the condition false.
        fail("timed out waiting for " + what);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Sends raw control messages from address fromIp and returns the topics answered. */
    static List<String> exchange(Socket s, String... messages) throws Exception {
        List<String> topics = new ArrayList<String>();
        OutputStream out = s.getOutputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        for (String m : messages) {
            out.write((m + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String line;
            // If the stream has already ended, topic is null and is added as null.
            String topic = in.readLine();
            while ((line = in.readLine()) != null && line.length() > 0) {
                topic += "|" + line;
            }
            topics.add(topic);
        }
        return topics;
    }

    static Socket connect(String hostIp, String fromIp) throws Exception {
        Socket s = new Socket();
        // Port 0 takes any free local port; binding to fromIp is what makes the host see that
        // address as the peer.
        s.bind(new InetSocketAddress(fromIp, 0));
        s.connect(new InetSocketAddress(hostIp, LightRacerConstants.MULTIPLAYER_GAME_CONTROL_PORT), LightRacerConstants.TCP_CONNECT_TIMEOUT);
        // A 10 s read timeout, so a missing answer fails the test instead of blocking readLine
        // forever.
        s.setSoTimeout(10000);
        return s;
    }

    /** Starts ClientSide in a second JVM with its own address; its "@@" lines go to said. */
    private void startClientJvm() throws Exception {
        List<String> cmd = new ArrayList<String>();
        // Starts the second JVM with the same java binary and this JVM's arguments, minus
        // -agentlib options and the local address property, which is replaced below.
        cmd.add(System.getProperty("java.home") + "/bin/java");
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (!arg.startsWith("-agentlib") && !arg.startsWith("-D" + MultiplayerService.PROPERTY_LOCAL_IP)) {
                cmd.add(arg);
            }
        }
        // These two properties are passed on whenever this JVM has them set.
        for (String p : new String[] { "maven.repo.local", "aapt.symbols" }) {
            if (System.getProperty(p) != null) {
                cmd.add("-D" + p + "=" + System.getProperty(p));
            }
        }
        cmd.add("-D" + MultiplayerService.PROPERTY_LOCAL_IP + "=" + net + "2");
        cmd.add("-D" + MultiplayerService.PROPERTY_BROADCAST_IP + "=" + BROADCAST);
        // ClientSide reads this to pick this host's entry from its games list.
        cmd.add("-Dlobby.hostIp=" + net + "1");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        // JUnitCore runs ClientSide as a test class and exits with 0 only if it passed, which the
        // end of the test checks.
        cmd.add("org.junit.runner.JUnitCore");
        cmd.add(ClientSide.class.getName());
        // stderr is merged into stdout, so one reader thread sees all of the client's output.
        client = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(client.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    clientOutput.append(line).append('\n');
                    if (line.contains("@@ ")) { // JUnit prints its "." before the test's output
                        // The word is whatever follows the "@@ " marker.
                        said.add(line.substring(line.indexOf("@@ ") + 3));
                    }
                }
            } catch (Exception e) {
                clientOutput.append(e).append('\n');
            }
            // Added when the output ends, so a client that died makes expectClient fail at once
            // with "EOF" instead of waiting out its tries.
            said.add("EOF");
        });
        // A daemon thread, so it never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Waits (running this side's looper) until the client JVM says the word. */
    private void expectClient(String word) {
        try {
            // the client JVM's first Robolectric start takes a minute or more
            waitFor("client: " + word, 2000, () -> !said.isEmpty());
        } catch (AssertionError e) {
            // Adds the client's full output to the timeout message.
            fail(e.getMessage() + "\n" + clientOutput);
        }
        // Takes the oldest word, so words must come in the order the test expects.
        String got = said.poll();
        if (!word.equals(got)) {
            fail("client said " + got + " instead of " + word + "\n" + clientOutput);
        }
    }

    private void tellClient(String line) throws Exception {
        // One line on the client's stdin, read by STDIN.readLine in ClientSide.
        client.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
        client.getOutputStream().flush();
    }

    /**
     * Host and join from two JVMs: the join fills the open slot and enables Start, the host's
     * changes reach the client's screen, a third join gets Host Full, Start reaches the client as
     * Game Starting, Cancel ends hosting and the client is told.
     */
    @Test
    public void hostAndJoinFromTwoInstances() throws Exception {
        // Started first, so the client's slow startup overlaps with the host's setup.
        startClientJvm();
        Intent hostIntent = openFromMenu(R.id.host_game_button);
        assertEquals(HostGameActivity.class.getName(), hostIntent.getComponent().getClassName());
        HostGameActivity host = Robolectric.buildActivity(HostGameActivity.class, hostIntent).setup().get();
        Spinner p2 = (Spinner) host.findViewById(R.id.player_2_spinner);
        Button start = (Button) host.findViewById(R.id.start_button);
        // Hosting has begun once its toast appears; the network side runs on real threads.
        waitFor("hosting", () -> host.getString(R.string.hosting_started).equals(ShadowToast.getTextOfLatestToast()));
        NotificationManager nm = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        // While hosting, the first notification carries the hosting text.
        assertEquals(host.getString(R.string.notification_multiplayer_hosting),
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
        ((EditText) host.findViewById(R.id.username_text)).setText("Alice");
        p2.setSelection(1); // open
        // A binder from the same service, giving the test direct access to the configuration the
        // screen updates.
        IMultiplayerService mp = IMultiplayerService.Stub.asInterface(service.onBind(null));
        // Waits until the spinner change has reached the service's configuration, before the
        // client is told to join.
        waitFor("p2 open", () -> {
            try {
                return mp.getGameConfiguration().getP2State() == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Start stays disabled while slot 2 is only open, with no player in it.
        assertFalse(start.isEnabled());
        tellClient("join");

        expectClient("joined");
        // Position 5 is the joined-player state, the same value controlPortRules reads from the
        // configuration after a join.
        waitFor("joined player in slot 2", () -> p2.getSelectedItemPosition() == 5);
        assertEquals("Bob", p2.getSelectedItem().toString());
        assertTrue(start.isEnabled());

        ((EditText) host.findViewById(R.id.username_text)).setText("Alice 2");
        ((Spinner) host.findViewById(R.id.level_spinner)).setSelection(3);
        ((Spinner) host.findViewById(R.id.rounds_spinner)).setSelection(2);
        // Lets the name and spinner changes reach the service before the client is told the host
        // name, level text and rounds text to expect.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        tellClient("Alice 2|Power Box|7");
        expectClient("settings");

        try (Socket third = connect(net + "1", net + "3")) {
            // The slot is taken by Bob, so the host accepts the version but answers the join with
            // Host Full.
            assertEquals("[Version OK, Host Full]", exchange(third, "1", "Join Game\nPlayer Name: Eve").toString());
        }

        start.performClick();
        // The host screen starts the game activity in host mode.
        Intent game = shadowOf(host).getNextStartedActivity();
        assertEquals(LightRacerGameActivity.MODE_NET_HOST, game.getStringExtra(LightRacerGameActivity.INTENT_EXTRA_KEY_MODE));
        // Set before the game activity is built below.
        PreferenceManager.getDefaultSharedPreferences(host).edit()
                .putInt(host.getString(R.string.key_pref_touch_input_mode), 0).commit();
        ActivityController<LightRacerGameActivity> hostGame = Robolectric.buildActivity(LightRacerGameActivity.class, game).setup();
        // Building the host's game activity sends the start to the client, whose join screen then
        // opens its own game.
        expectClient("starting");
        // The game activity is torn down first, so the Cancel below acts on the host screen.
        hostGame.pause().stop().destroy();

        host.findViewById(R.id.cancel_button).performClick();
        waitFor("hosting stopped", () -> host.getString(R.string.hosting_stopped).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(host.isFinishing());
        // Cancelling hosting removes the hosting notification.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        expectClient("told");
        // Allows the client JVM up to 30 s to finish; exit value 0 means ClientSide passed.
        assertTrue(client.waitFor(30, TimeUnit.SECONDS));
        assertEquals(clientOutput.toString(), 0, client.exitValue());
    }

    /**
     * The control port's rules: a wrong version and an unknown request get Unknown Request (the
     * connection stays usable), a join takes the open slot with name and address, a slot the host
     * gives away kicks its player, and a disconnect opens the slot again.
     */
    @Test
    public void controlPortRules() throws Exception {
        // The callbacks arrive on service threads while the test thread reads, hence a thread-safe
        // list.
        List<String> events = new CopyOnWriteArrayList<String>();
        // With no active network, updating the configuration shows the Wi-Fi warning checked
        // below.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        IMultiplayerService mp = IMultiplayerService.Stub.asInterface(service.onBind(null));
        mp.registerCallback(new MultiplayerCallbackAdapter() {
            public void clientConnected(MultiplayerClientInfo info) {
                events.add("connected " + info.getName() + " " + info.getIp());
            }
            public void clientConnectionLost(MultiplayerClientInfo info) {
                events.add("lost " + info.getName());
            }
        });
        MultiplayerGameConfiguration config = new MultiplayerGameConfiguration();
        config.setHostName("Alice");
        config.setP2State(2); // CPU easy
        config.setP3State(1); // open
        // Publishes the configuration through the binder, the same call the host screen makes.
        mp.updateGameConfiguration(config);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.warning_wifi_not_active)));

        try (Socket s = connect(net + "1", net + "2")) {
            // A first message the host does not accept as a version gets Unknown Request.
            assertEquals("[Unknown Request]", exchange(s, "99").toString());
        }
        try (Socket s = connect(net + "1", net + "2")) {
            // An unknown request between the version and the join leaves the connection usable;
            // the join gets slot 3, because slot 2 holds a CPU and slot 3 is open.
            assertEquals("[Version OK, Unknown Request, Joined|Player Number: 3]",
                    exchange(s, "1", "Play Chess", "Join Game\nPlayer Name: Bob").toString());
            MultiplayerGameConfiguration joined = mp.getGameConfiguration();
            // The joined slot takes state 5, the name sent and the address the socket was bound
            // to, and slot 2 is left alone.
            assertEquals(5, joined.getP3State());
            assertEquals("Bob", joined.getP3Name());
            assertEquals(net + "2", joined.getP3ip());
            assertEquals(2, joined.getP2State());

            joined.setP3State(4); // the host puts a CPU in Bob's slot
            mp.updateGameConfiguration(joined);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // Skips the configuration lines sent at the join until the kick topic arrives or the
            // stream ends.
            while ((line = in.readLine()) != null && !line.equals(LightRacerConstants.MP_PROTO_SERVER_TOPIC_KICKED)) {
                // the configuration sent at the join
            }
            assertEquals(LightRacerConstants.MP_PROTO_SERVER_TOPIC_KICKED, line);
        }
        // Opens slot 3 again for the next joiner.
        config.setP3State(1);
        mp.updateGameConfiguration(config);
        try (Socket s = connect(net + "1", net + "3")) {
            assertEquals("[Version OK, Joined|Player Number: 3]", exchange(s, "1", "Join Game\nPlayer Name: Eve").toString());
            // A Disconnect frees the slot, and the service reports it as a lost connection, the
            // third event.
            s.getOutputStream().write("Disconnect\n\n".getBytes(StandardCharsets.UTF_8));
            waitFor("slot opened", () -> events.size() == 3);
        }
        // Events come in order, and the lost player is named by the name sent in the join.
        assertEquals("[connected Bob " + net + "2, connected Eve " + net + "3, lost Eve]", events.toString());
        // After the disconnect, slot 3 is open again.
        assertEquals(1, mp.getGameConfiguration().getP3State());
    }

    /** The joining instance, run by hostAndJoinFromTwoInstances in a second JVM. */
    @RunWith(RobolectricTestRunner.class)
    public static class ClientSide {
        /**
         * One shared reader, so lines from the host are consumed in order across readLine calls.
         */
        static final BufferedReader STDIN = new BufferedReader(new InputStreamReader(System.in));

        static void say(String word) {
            // The "@@ " marker is what the host's reader thread looks for, and flush sends the
            // word at once.
            System.out.println("@@ " + word);
            System.out.flush();
        }

        @Test
        public void joinsAndFollowsTheHost() throws Exception {
            String hostIp = System.getProperty("lobby.hostIp");
            // Registers this JVM's own service, so the join screen binds to it.
            bindableService();
            // The join screen takes the player name from this preference, and the host expects
            // "Bob".
            RuntimeEnvironment.getApplication().getSharedPreferences(LightRacerConstants.SHARED_PREFERENCES_MULTIPLAYER, Context.MODE_PRIVATE)
                    .edit().putString(LightRacerConstants.PREF_MULTIPLAYER_USERNAME, "Bob").commit();
            Intent intent = openFromMenu(R.id.join_game_button);
            JoinGameActivity join = Robolectric.buildActivity(JoinGameActivity.class, intent).setup().get();
            ListView list = (ListView) join.findViewById(R.id.games_list);
            // A one-element array, so the lambda can record the index it found.
            int[] found = { -1 };
            waitFor("hosted game listed", () -> {
                for (int i = 0; i < list.getCount(); i++) {
                    // List entries end with the host address in brackets, so this matches only
                    // this run's host; if several match, the last one wins.
                    if (list.getItemAtPosition(i).toString().endsWith("(" + hostIp + ")")) {
                        found[0] = i;
                    }
                }
                return found[0] >= 0;
            });
            // Waits for the host's go-ahead, so the host has set slot 2 open before the join.
            assertEquals("join", STDIN.readLine());
            shadowOf(list).performItemClick(found[0]);
            waitFor("host's settings shown", () -> join.findViewById(R.id.hostname_text) != null);
            assertEquals(join.getString(R.string.successfully_joined_game), ShadowToast.getTextOfLatestToast());
            // The client sees itself in slot 2 and nobody in slot 3.
            assertEquals("Bob", text(join, R.id.player_2_text));
            assertEquals("None", text(join, R.id.player_3_text));
            say("joined");

            // The host sends name|level|rounds, and the screen must show all three.
            String[] expected = STDIN.readLine().split("\\|");
            waitFor("host's changes", () -> expected[0].equals(text(join, R.id.hostname_text))
                    && expected[1].equals(text(join, R.id.level_text)) && expected[2].equals(text(join, R.id.rounds_text)));
            say("settings");

            // The host's start makes the join screen launch the game in client mode.
            waitFor("game starting", () -> shadowOf(join).peekNextStartedActivity() != null);
            Intent game = shadowOf(join).getNextStartedActivity();
            assertEquals(LightRacerGameActivity.class.getName(), game.getComponent().getClassName());
            assertEquals(LightRacerGameActivity.MODE_NET_CLIENT, game.getStringExtra(LightRacerGameActivity.INTENT_EXTRA_KEY_MODE));
            say("starting");

            // After the host cancels, the screen goes back to the games list and shows the
            // hosting-stopped toast.
            waitFor("back to the games list", () -> join.findViewById(R.id.games_list) != null);
            assertEquals(join.getString(R.string.hosting_stopped), ShadowToast.getTextOfLatestToast());
            assertNotNull(join.findViewById(R.id.games_list));
            say("told");
        }
    }
}
