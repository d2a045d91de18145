/*
 * Robolectric tests start the main menu activity from a clean slate and check five things: the
 * splash then the menu and its music, the preferences that turn the splash and music off, the
 * store's sign-in path, purchases, and what happens on returning to the menu. fresh clears the
 * static state (Swarm session, SwarmConf listings, MusicManager, the splash flag) before and after
 * every test, so no test depends on the order tests run in. It also hooks a create listener into
 * ShadowMediaPlayer, so players holds every player the app builds and playing can check what is
 * audible. The splash timer runs on a real thread while fades run on the looper's clock, so
 * waitForMenu moves both clocks together.
 */
package net.rbgrn.lightracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import com.swarmconnect.Swarm;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Launch (splash, menu, music), the store, and the purchases the menu reaches. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Each test that reaches the menu expects every one of these buttons to be visible, to have a
     * click listener and to use the same typeface as Play Solo.
     */
    static final int[] MENU_BUTTONS = { R.id.play_solo_button, R.id.store_button, R.id.multiplayer_button,
            R.id.statistics_button, R.id.settings_button, R.id.more_games_button };

    /** Every music or sound player the app creates, in order. */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    /**
     * Passes the instance list so that every player created during the test is recorded for
     * playing.
     */
    @Before
    public void setUp() {
        fresh(players);
    }

    /**
     * Passes null, so only the static state is cleared and no new media listeners are installed.
     */
    @After
    public void tearDown() {
        fresh(null);
    }

    /** A fresh app start: nothing signed in or bought, no music, the splash not yet shown. */
    static void fresh(List<ShadowMediaPlayer> players) {
        // These are statics that outlive one activity, so a sign-in, inventory or store listing
        // from an earlier test would otherwise carry into this one.
        Swarm.reset();
        SwarmConf.userInventory = null;
        SwarmConf.storeListingExtraCampaignLifeIsEnabled = null;
        SwarmConf.storeListingMultiplayerIsEnabled = null;
        SwarmConf.storeListingVs2CPUIsEnabled = null;
        SwarmConf.storeListingMediumHardAIIsEnabled = null;
        // Releasing the shared music keeps a track started by an earlier test from counting as
        // playing now.
        MusicManager.release();
        // The flag is static and set once the splash has shown, so without this reset only the
        // first test in the JVM would see a splash.
        ReflectionHelpers.setStaticField(LightRacerMainMenuActivity.class, "sSplashShown", false);
        if (players != null) {
            // Gives every data source a 60000 ms length and no preparation delay, so the app's
            // players can prepare and reach STARTED.
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            // Records each new player's shadow in creation order; the list is never cleared within
            // a test, so stopped players stay in it.
            ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        }
    }

    /**
     * The key is the string resource's text, the same key the app reads, and commit writes
     * synchronously so an activity built right after sees the value.
     */
    static void setPref(int key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(key), value).commit();
    }

    /**
     * Runs the main looper, its clock along with the real one, until the menu is up (the splash
     * timer is a real 4 s thread, the fades run on the looper's clock).
     */
    static void waitForMenu(Activity a) throws InterruptedException {
        // A 20 s real-time budget, since the splash timer counts wall-clock time and not the
        // looper's.
        long end = System.currentTimeMillis() + 20000;
        while (a.findViewById(R.id.main_menu_layout) == null && System.currentTimeMillis() < end) {
            // Each pass sleeps 50 ms of real time and then advances the looper by 50 ms, so the
            // timer thread's post and the looper-driven fades both make progress.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Reached either with the menu up or at the deadline; in the second case this assertion
        // fails the test.
        assertNotNull("menu after the splash", a.findViewById(R.id.main_menu_layout));
    }

    /**
     * True only if a recorded player with that raw resource is in STARTED right now; a paused,
     * stopped or released player for the track does not count.
     */
    static boolean playing(List<ShadowMediaPlayer> players, int track) {
        for (ShadowMediaPlayer p : players) {
            if (p.getSourceResId() == track && p.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void splashThenMenuWithMusicOnce() throws Exception {
        // Created and started but not resumed, so the splash is inflated but its fade and timer
        // have not begun.
        ActivityController<LightRacerMainMenuActivity> c =
                Robolectric.buildActivity(LightRacerMainMenuActivity.class).create().start();
        Activity menu = c.get();
        // The splash layout replaces the menu at first, so no menu button exists yet.
        assertNotNull("splash first", menu.findViewById(R.id.splash_image));
        assertNull(menu.findViewById(R.id.play_solo_button));

        c.resume().visible();
        // 1100 ms of looper time covers the 1 s fade-in with a margin, after which the splash
        // sound has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue("splash sound after the 1 s fade-in", playing(players, R.raw.battery_powered_splash));
        waitForMenu(menu);
        // Play Solo's typeface is the reference the other menu buttons must share.
        Typeface digital = ((Button) menu.findViewById(R.id.play_solo_button)).getTypeface();
        for (int id : MENU_BUTTONS) {
            Button b = (Button) menu.findViewById(id);
            assertEquals(View.VISIBLE, b.getVisibility());
            assertTrue(b.hasOnClickListeners());
            assertEquals(digital, b.getTypeface());
        }
        // With nothing bought, the ad view is shown.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.ad).getVisibility());
        assertTrue("menu music plays", playing(players, R.raw.menu_music));

        // The splash shows once: the next start goes straight to the menu.
        Activity again = Robolectric.buildActivity(LightRacerMainMenuActivity.class).setup().get();
        assertNotNull(again.findViewById(R.id.main_menu_layout));
    }

    /** Left during the splash: no menu while stopped; back before the timer: the menu shows once. */
    @Test
    public void splashTimerShowsNoMenuAfterAStop() throws Exception {
        // The first activity reaches its splash and is then stopped while its timer is still
        // running.
        ActivityController<LightRacerMainMenuActivity> away =
                Robolectric.buildActivity(LightRacerMainMenuActivity.class).setup();
        away.pause().stop();
        // Clearing the flag lets the second activity show a splash too, so two splash timers are
        // running at once.
        ReflectionHelpers.setStaticField(LightRacerMainMenuActivity.class, "sSplashShown", false);
        ActivityController<LightRacerMainMenuActivity> back =
                Robolectric.buildActivity(LightRacerMainMenuActivity.class).setup();
        assertNotNull(back.get().findViewById(R.id.splash_image));
        // Stopping and restarting during the splash brings the menu up at once, without waiting
        // for the timer.
        back.pause().stop().restart().resume();
        View shown = back.get().findViewById(R.id.main_menu_layout);
        assertNotNull("back on the menu at once", shown);

        // 4.5 s of real time passes the 4 s timer of both activities.
        Thread.sleep(4500);                                // both splash timers end
        // Runs whatever the two timers posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no menu while stopped", away.get().findViewById(R.id.main_menu_layout));
        // The same view instance shows that the timer did not rebuild the menu a second time.
        assertSame("the menu is not shown again", shown, back.get().findViewById(R.id.main_menu_layout));
        // The stopped activity gets its menu only when it comes back to the front.
        away.restart().resume();
        assertNotNull(away.get().findViewById(R.id.main_menu_layout));
    }

    @Test
    public void noSplashWhenOffAndNoMusicWhenOff() {
        // Both preferences are written before the activity is built, because it reads them during
        // setup.
        setPref(R.string.key_pref_show_splash_screen, false);
        setPref(R.string.key_pref_music, false);
        Activity menu = Robolectric.buildActivity(LightRacerMainMenuActivity.class).setup().get();
        assertNull(menu.findViewById(R.id.splash_image));
        assertNotNull(menu.findViewById(R.id.main_menu_layout));
        // Runs anything the menu posted, so a delayed music start would be caught by the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(playing(players, R.raw.menu_music));
    }

    /** Store: sign-in, inventory and store loaded, then the store shows. */
    @Test
    public void storeButtonSignsInLoadsAndShowsStore() {
        setPref(R.string.key_pref_show_splash_screen, false);
        Activity menu = Robolectric.buildActivity(LightRacerMainMenuActivity.class).setup().get();
        assertFalse(Swarm.isLoggedIn());

        // The click begins sign-in, and no store dialog exists until the looper runs the sign-in
        // result.
        menu.findViewById(R.id.store_button).performClick();
        assertNull("the store waits for sign-in", ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Swarm.isLoggedIn());
        // After the looper has run, sign-in, inventory and store listing are all loaded, and the
        // store dialog shows.
        assertTrue("the store shows", ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Purchases: unpaid unless the test's own call changes it. */
    @Test
    public void purchasesFailAndInventoryEmptyUnlessTestAllows() {
        setPref(R.string.key_pref_show_splash_screen, false);
        Activity menu = Robolectric.buildActivity(LightRacerMainMenuActivity.class).setup().get();
        Button mp = (Button) menu.findViewById(R.id.multiplayer_button);
        int lockedColour = mp.getCurrentTextColor();

        // fresh left purchases failing, so this click tries to buy multiplayer and fails.
        mp.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The inventory is loaded even though the purchase failed, and every listing still reads
        // as not owned.
        assertNotNull(SwarmConf.userInventory);
        assertFalse(SwarmConf.multiplayerIsEnabled());
        assertFalse(SwarmConf.mediumHardIsEnabled());
        assertFalse(SwarmConf.twoCPUsIsEnabled());
        assertFalse(SwarmConf.extraCampaignLifeIsEnabled());
        assertFalse(SwarmConf.adsIsDisabled());
        Dialog shown = ShadowDialog.getLatestDialog();
        assertFalse("failed purchase opens nothing", shown instanceof MultiplayerDialog);
        // The button keeps the text colour it had while locked.
        assertEquals(lockedColour, mp.getCurrentTextColor());

        // From here on, purchases succeed.
        Swarm.setPurchasesSucceed(true);
        mp.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SwarmConf.multiplayerIsEnabled());
        assertFalse(SwarmConf.mediumHardIsEnabled());
        // Buying multiplayer also turns ads off but leaves the medium and hard AI locked.
        assertTrue(SwarmConf.adsIsDisabled());
        // Once multiplayer is unlocked, the button's text changes to this colour and the
        // multiplayer dialog opens.
        assertEquals(0xffffeb00, mp.getCurrentTextColor());
        assertTrue(ShadowDialog.getLatestDialog() instanceof MultiplayerDialog);
    }

    /**
     * A menu action runs once, for its click: returning to the menu reloads sign-in but opens
     * nothing, and the menu's earlier ad view is destroyed.
     */
    @Test
    public void menuReturnDoesNotRunLastActionAgain() {
        setPref(R.string.key_pref_show_splash_screen, false);
        ActivityController<LightRacerMainMenuActivity> c =
                Robolectric.buildActivity(LightRacerMainMenuActivity.class).setup();
        Activity menu = c.get();
        // A second round checks that the first round's return left nothing queued to run again.
        for (int click = 0; click < 2; click++) {
            menu.findViewById(R.id.play_solo_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent it returns, so the null check after the
            // return sees only new starts.
            assertEquals(PlaySoloActivity.class.getName(),
                    shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

            // Back from Play Solo: Android stops the menu and restarts it.
            View ad = menu.findViewById(R.id.ad);
            // The lifecycle Android runs when the user comes back from Play Solo to the menu.
            c.pause().stop().restart().resume();
            shadowOf(Looper.getMainLooper()).idle();
            // Null means resuming the menu started no activity by itself.
            assertNull("nothing opens by itself " + click, shadowOf(menu).getNextStartedActivity());
            // The ad view taken before the restart is now GONE, so the menu rebuilt its ad on
            // return.
            assertEquals("earlier ad destroyed", View.GONE, ad.getVisibility());
        }
    }
}
