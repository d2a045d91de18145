/*
 * Tests the Statistics > Leaderboards screens against a LeaderboardServer on 127.0.0.1.
 * startServer() writes two scores dated today, starts the server on a free port and sets the
 * gateway's server-URL system property, which tearDown() clears again. throughStatistics() walks
 * the real menu route and is shared with the achievements tests. board() opens one board and polls
 * the main looper until its loading text is replaced by the table or by an error message, which
 * status() and rows() then read.
 */
package net.rbgrn.lightracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.rbgrn.lightracer.leaderboard.LeaderboardGateway;
import net.rbgrn.lightracer.stubs.LeaderboardServer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Statistics > Leaderboards > a board, against the leaderboard stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class StatsLeaderboardTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private LeaderboardServer server;

    /** Starts the stand-in on a free port with this data file and points the client at it. */
    private void startServer(int minClientVersion) throws Exception {
        LocalDate today = LocalDate.now();
        File data = tmp.newFile("scores.txt");
        // Both rows carry today's date, so they fall inside this week, this month and all time,
        // and every board must show both.
        Files.write(data.toPath(), Arrays.asList("bob,900," + today, "alice,500," + today));
        // The last argument is the lowest client version the server accepts. One above the app's
        // own version makes it reply that an upgrade is needed.
        server = new LeaderboardServer(0, data, minClientVersion);
        server.start();
        System.setProperty(LeaderboardGateway.PROPERTY_SERVER_URL,
                "http://127.0.0.1:" + server.getPort() + "/lightracer");
    }

    @After
    public void tearDown() {
        // stop() is skipped when the server was never started. The property is cleared in every
        // case so no later test uses this port.
        if (server != null) server.stop();
        System.clearProperty(LeaderboardGateway.PROPERTY_SERVER_URL);
    }

    private Activity leaderboards() {
        return throughStatistics(R.id.leaderboard_button, LeaderboardsActivity.class);
    }

    /** Main menu > Statistics > the dialog's button: the screen it starts. */
    static Activity throughStatistics(int buttonId, Class<? extends Activity> screen) {
        // the splash waits in real time, so the user's setting skips it
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.key_pref_show_splash_screen), false)
                .commit();
        Activity menu = Robolectric.buildActivity(LightRacerMainMenuActivity.class).setup().get();
        menu.findViewById(R.id.statistics_button).performClick();
        Dialog stats = ShadowDialog.getLatestDialog();
        assertTrue(stats instanceof StatisticsDialog);
        stats.findViewById(buttonId).performClick();
        // Idling lets the dialog button's posted work start the next activity before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Touches a board's button and waits until the board has its answer. */
    private Activity board(Activity leaderboards, int buttonId) throws Exception {
        leaderboards.findViewById(buttonId).performClick();
        Intent next = shadowOf(leaderboards).getNextStartedActivity();
        assertEquals(LeaderboardActivity.class.getName(), next.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(LeaderboardActivity.class, next).setup().get();
        String loading = a.getString(R.string.retrieving_leaderboard_scores);
        // The board fetches in the background and posts its result to the main looper. Polling
        // every 10 ms for up to 2000 passes gives it about 20 seconds before returning as it is.
        for (int i = 0; i < 2000 && loading.equals(status(a)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return a;
    }

    /** The text standing in place of the table, or null once the table shows. */
    private String status(Activity a) {
        // The tabfiller's first child is a TextView while loading or after an error, and something
        // else once the table is shown. In that case this returns null.
        View v = ((FrameLayout) a.findViewById(R.id.tabfiller)).getChildAt(0);
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    private List<String> rows(Activity a) {
        ViewGroup table = a.findViewById(R.id.stats_table);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            // The header row is skipped. Each data row becomes its first three cells joined by
            // spaces, for example "1 bob 900".
            if (row.getId() == R.id.stats_header_row) continue;
            rows.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText()
                    + " " + ((TextView) row.getChildAt(2)).getText());
        }
        return rows;
    }

    @Test
    public void eachBoardShowsItsPeriodInScoreOrder() throws Exception {
        startServer(LightRacerConstants.ONLINE_CLIENT_VERSION);
        Activity boards = leaderboards();
        int[][] periods = { { R.id.this_week_button, R.string.this_week },
                { R.id.this_month_button, R.string.this_month }, { R.id.all_time_button, R.string.all_time } };
        for (int[] period : periods) {
            Activity board = board(boards, period[0]);
            assertEquals(board.getString(period[1]), ((TextView) board.findViewById(R.id.title)).getText().toString());
            // Bob's 900 comes before Alice's 500 on every board, whatever order the file lists
            // them in.
            assertEquals(Arrays.asList("1 bob 900", "2 alice 500"), rows(board));
        }

        boards.findViewById(R.id.how_to_submit_scores_button).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(boards.getString(R.string.score_submissions_available_in_lre),
                shadowOf(prompt).getMessage().toString());

        // back from a board the screen starts again, and its earlier ad view is destroyed
        ActivityController<LeaderboardsActivity> again = Robolectric.buildActivity(LeaderboardsActivity.class).setup();
        View ad = again.get().findViewById(R.id.ad);
        // A full pause, stop, restart and resume rebuilds the screen's content. The ad view found
        // before it must then be gone, and a new one visible.
        again.pause().stop().restart().resume();
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(View.VISIBLE, again.get().findViewById(R.id.ad).getVisibility());
    }

    @Test
    public void serverStoppedShowsServiceUnavailable() throws Exception {
        startServer(LightRacerConstants.ONLINE_CLIENT_VERSION);
        // The URL still points at the stopped server's port, so the request fails and the board
        // shows the service-unavailable text.
        server.stop();
        Activity a = board(leaderboards(), R.id.this_week_button);
        assertEquals(a.getString(R.string.service_unavailable), status(a));
    }

    @Test
    public void clientOlderThanServerShowsUpgradeRequired() throws Exception {
        startServer(LightRacerConstants.ONLINE_CLIENT_VERSION + 1);
        Activity a = board(leaderboards(), R.id.all_time_button);
        assertEquals(a.getString(R.string.upgrade_required), status(a));
    }
}
