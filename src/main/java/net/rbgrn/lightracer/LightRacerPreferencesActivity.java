/*
 * Runs the settings screen built from the preferences XML and keeps the music in step with the
 * music preferences. A listener registered in onCreate and removed in onDestroy re-checks the
 * music switch on every preference change and, when the volume preference changes, updates the
 * volume. onResume starts the music and onPause pauses it, except when the back key is returning
 * to the menu. Tapping the touch-input-mode preference opens InputModeDialog.
 */
package net.rbgrn.lightracer;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Settings screen; keeps the music playing state in sync with the music preferences.
 */
public class LightRacerPreferencesActivity extends PreferenceActivity {
    private static final int MENU_CLOSE = 0;
    private static final int DIALOG_CHOOSE_TOUCH_INPUT_MODE = 0;

    private SharedPreferences.OnSharedPreferenceChangeListener callback;
    /**
     * Set by the back key so the pause on the way back to the menu leaves the music playing.
     * onResume clears it.
     */
    private boolean mContinueMusic = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        callback = new SharedPreferences.OnSharedPreferenceChangeListener() {

            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // Runs for a change to any key and re-reads the music switch each time, so every
                // change either starts the music or releases it.
                if (prefs.getBoolean(getString(R.string.key_pref_music), true)) {
                    MusicManager.start(LightRacerPreferencesActivity.this, -1);
                } else {
                    MusicManager.release();
                }

                if (key.equals(getString(R.string.key_pref_music_volume))) {
                    MusicManager.updateVolumeFromPrefs(LightRacerPreferencesActivity.this);
                }
            }

        };

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(callback);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean handled = false;

        // Only the touch-input-mode preference is handled here. Returning false for the others
        // lets the framework process them.
        if (preference.getKey().equals(getString(R.string.key_pref_touch_input_mode))) {
            showDialog(DIALOG_CHOOSE_TOUCH_INPUT_MODE);
            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(0, MENU_CLOSE, 0, R.string.close);
        item.setIcon(R.drawable.ico_close);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing for any reason other than the back key pauses the music.
        if (!this.mContinueMusic) {
            MusicManager.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.mContinueMusic = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The music is started again on every resume while the preference is on (it defaults to
        // true).
        if (prefs.getBoolean(getString(R.string.key_pref_music), true)) {
            MusicManager.start(this, -1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the listener from running after the activity is gone. Nulling the
        // reference means a second onDestroy skips the unregister.
        if (callback != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.unregisterOnSharedPreferenceChangeListener(callback);
        }

        callback = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case MENU_CLOSE:
                this.finish();
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // This only sets the flag. The superclass still handles the key and finishes the
            // activity.
            this.mContinueMusic = true;

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_CHOOSE_TOUCH_INPUT_MODE:
                InputModeDialog d = new InputModeDialog(this);
                // The handler is created with no handleMessage override, so messages from the
                // dialog are ignored here.
                d.setHandler(new Handler() {

                });

                dialog = d;
                break;
        }

        // For any id other than DIALOG_CHOOSE_TOUCH_INPUT_MODE this returns null, so no dialog is
        // created.
        return dialog;
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppStatsMgr.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppStatsMgr.stop(this);
    }
}
