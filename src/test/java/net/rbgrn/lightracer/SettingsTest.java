package net.rbgrn.lightracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.ListAdapter;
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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import net.rbgrn.lightracer.multiplayer.MultiplayerService;

/** Settings (touch input mode, the Settings menu item) and More Games. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        LaunchTest.fresh(players);
    }

    @After
    public void tearDown() {
        LaunchTest.fresh(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches the preference's row on the settings screen, as a user would. */
    static void touch(PreferenceActivity settings, int key) {
        Preference p = settings.findPreference(settings.getString(key));
        ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == p) {
                settings.getListView().performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no row for " + settings.getString(key));
    }

    PreferenceActivity openSettingsFromMenu() {
        LaunchTest.setPref(R.string.key_pref_show_splash_screen, false);
        Activity menu = Robolectric.buildActivity(LightRacerMainMenuActivity.class).setup().get();
        menu.findViewById(R.id.settings_button).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LightRacerPreferencesActivity.class.getName(), next.getComponent().getClassName());
        PreferenceActivity settings = Robolectric.buildActivity(LightRacerPreferencesActivity.class, next).setup().get();
        idle();
        return settings;
    }

    static PreferenceActivity openSettings() {
        PreferenceActivity settings = Robolectric.buildActivity(LightRacerPreferencesActivity.class).setup().get();
        idle();
        return settings;
    }

    @Test
    public void splashOffSkipsTheSplash() {
        PreferenceActivity settings = openSettings();
        touch(settings, R.string.key_pref_show_splash_screen);
        assertFalse(prefs.getBoolean(settings.getString(R.string.key_pref_show_splash_screen), true));

        Activity menu = Robolectric.buildActivity(LightRacerMainMenuActivity.class).setup().get();
        assertNull(menu.findViewById(R.id.splash_image));
        assertNotNull(menu.findViewById(R.id.main_menu_layout));
    }

    static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Sound off, set on the settings screen, reaches a classic game. */
    @Test
    @Config(shadows = ShadowBitmapSurfaceView.class)
    public void soundOffSilencesClassic() throws Exception {
        PreferenceActivity settings = openSettings();
        touch(settings, R.string.key_pref_sound);
        prefs.edit().putInt(settings.getString(R.string.key_pref_touch_input_mode), 0)
                .putBoolean(settings.getString(R.string.key_pref_show_how_to_play), false).commit();

        Activity solo = Robolectric.buildActivity(PlaySoloActivity.class).setup().get();
        solo.findViewById(R.id.vs_1_cpu_button).performClick();
        ActivityController<LightRacerGameActivity> game = Robolectric.buildActivity(LightRacerGameActivity.class,
                shadowOf(app).getNextStartedActivity()).create();
        LightRacerGameThread thread = ((LightRacerView) game.get().findViewById(R.id.lightracer)).getThread();
        synchronized (field(thread, "tickMutex")) { // the game doesn't tick while this test looks
            game.start().resume().visible();
            idle();
            assertTrue(thread.getIsRunning());
            SoundPoolSoundManager sounds = ((GameResources) field(thread, "gameResources")).soundManager;
            assertFalse((Boolean) field(sounds, "enabled"));
            thread.doPause();
            thread.setRunning(false);
        }
        thread.join(5000);
    }

    @Test
    public void musicPreferenceStartsAndReleasesAndVolumeApplies() {
        PreferenceActivity settings = openSettingsFromMenu();
        assertTrue(LaunchTest.playing(players, R.raw.menu_music));

        touch(settings, R.string.key_pref_music);
        assertFalse("music off releases it at once", LaunchTest.playing(players, R.raw.menu_music));
        touch(settings, R.string.key_pref_music);
        assertTrue("music on starts it at once", LaunchTest.playing(players, R.raw.menu_music));

        touch(settings, R.string.key_pref_music_volume);
        ShadowAlertDialog choices = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        choices.clickOnItem(0);
        idle();
        assertEquals("0.25", prefs.getString(settings.getString(R.string.key_pref_music_volume), null));
        ShadowMediaPlayer music = players.get(players.size() - 1);
        assertEquals(0.25f, music.getLeftVolume(), 0.001f);
    }

    @Test
    public void inputModeDialogStoresTapAndSwipeBackLeavesIt() {
        PreferenceActivity settings = openSettings();
        String key = settings.getString(R.string.key_pref_touch_input_mode);

        touch(settings, R.string.key_pref_touch_input_mode);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof InputModeDialog);
        d.findViewById(R.id.swipe_button).performClick();
        assertEquals(1, prefs.getInt(key, -1));
        assertFalse(d.isShowing());

        touch(settings, R.string.key_pref_touch_input_mode);
        d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.tap_button).performClick();
        assertEquals(0, prefs.getInt(key, -1));

        touch(settings, R.string.key_pref_touch_input_mode);
        d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.onBackPressed();
        idle();
        assertFalse(d.isShowing());
        assertEquals(0, prefs.getInt(key, -1));
    }

    @Test
    public void moreGamesTouchOpensMarketSearchForThatGame() {
        LaunchTest.setPref(R.string.key_pref_show_splash_screen, false);
        Activity menu = Robolectric.buildActivity(LightRacerMainMenuActivity.class).setup().get();
        menu.findViewById(R.id.more_games_button).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof OtherGamesDialog);
        Object[][] games = {
                { "com.batterypoweredgames.lightracerelite", R.id.upsell_button, R.id.lre_title, R.id.lre_text },
                { "com.batterypoweredgames.antigen", R.id.antigen_button, R.id.antigen_title, R.id.antigen_text },
                { "com.batterypoweredgames.deadlychambersdemo", R.id.dc_button, R.id.dc_title, R.id.dc_text },
                { "com.batterypoweredgames.lightracer3dbasic", R.id.lr3d_button, R.id.lr3d_title, R.id.lr3d_text },
                { "net.example.wuzzletrial", R.id.wixel_button, R.id.wixel_title, R.id.wixel_text } };
        for (Object[] game : games) {
            for (int i = 1; i < 4; i++) {
                d.findViewById((Integer) game[i]).performClick();
                Intent market = shadowOf(app).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, market.getAction());
                assertEquals("market://search?q=pname:" + game[0], market.getDataString());
            }
        }
    }

    /** Menu key, then Settings: the settings screen opens. */
    void settingsItemOpensSettings(Activity screen) {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        MenuItem settingsItem = null;
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(R.string.settings).equals(menu.getItem(i).getTitle().toString())) {
                settingsItem = menu.getItem(i);
            }
        }
        assertNotNull(screen.getClass().getSimpleName(), settingsItem);
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        screen.onOptionsItemSelected(settingsItem);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getClass().getSimpleName(), LightRacerPreferencesActivity.class.getName(),
                next.getComponent().getClassName());
    }

    @Test
    @Config(shadows = ShadowBitmapSurfaceView.class)
    public void settingsMenuItemOnEachScreen() {
        LaunchTest.setPref(R.string.key_pref_show_splash_screen, false);
        settingsItemOpensSettings(Robolectric.buildActivity(LightRacerMainMenuActivity.class).setup().get());
        settingsItemOpensSettings(Robolectric.buildActivity(PlaySoloActivity.class).setup().get());
        settingsItemOpensSettings(Robolectric.buildActivity(LeaderboardsActivity.class).setup().get());
        System.setProperty(MultiplayerService.PROPERTY_LOCAL_IP, "127.0.0.1");
        System.setProperty(MultiplayerService.PROPERTY_BROADCAST_IP, "127.255.255.255");
        MultiplayerService service = Robolectric.buildService(MultiplayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MultiplayerService.class),
                service.onBind(null));
        try {
            settingsItemOpensSettings(Robolectric.buildActivity(HostGameActivity.class).setup().get());
        } finally {
            service.onDestroy();
            System.clearProperty(MultiplayerService.PROPERTY_LOCAL_IP);
            System.clearProperty(MultiplayerService.PROPERTY_BROADCAST_IP);
        }
        Intent end = new Intent(app, EndGameActivity.class).putExtra(EndGameActivity.INTENT_EXTRA_KEY_DIFFICULTY, 0)
                .putExtra(EndGameActivity.INTENT_EXTRA_KEY_LIVES, 1).putExtra(EndGameActivity.INTENT_EXTRA_KEY_SCORE, 100);
        settingsItemOpensSettings(Robolectric.buildActivity(EndGameActivity.class, end).setup().get());
        Intent game = new Intent(app, LightRacerGameActivity.class).putExtra(LightRacerGameActivity.INTENT_EXTRA_KEY_MODE,
                LightRacerGameActivity.MODE_SOLO).putExtra(LightRacerGameActivity.INTENT_EXTRA_KEY_DIFFICULTY, "Easy");
        settingsItemOpensSettings(Robolectric.buildActivity(LightRacerGameActivity.class, game).setup().get());

        // and the settings screen's own menu item Close closes it
        PreferenceActivity settings = openSettings();
        RoboMenu menu = new RoboMenu(settings);
        settings.onCreateOptionsMenu(menu);
        assertEquals(settings.getString(R.string.close), menu.getItem(0).getTitle().toString());
        settings.onOptionsItemSelected(menu.getItem(0));
        assertTrue(settings.isFinishing());
    }
}
