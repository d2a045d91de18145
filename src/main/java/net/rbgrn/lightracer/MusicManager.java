/*
 * Keeps a single static MediaPlayer and the number of its track, so every screen asks for music
 * through the same calls. start decides whether to resume the loaded player or replace it. pause
 * and release act on whatever player exists, and updateVolumeFromPrefs applies the stored volume
 * again. Because all state is static, calls from different screens see and change the same player.
 */
package net.rbgrn.lightracer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * The one music player of the game, shared by all screens so the music goes on from one screen to
 * the next. Tracks: 0 menu music, 1 game music, 2 end game music; -1 keeps the current track.
 */
public class MusicManager {
    private static final String TAG = "MusicManager";
    /** Volume used until the volume preference has been set. */
    private static final String DEFAULT_VOLUME = "1.0";
    /**
     * The index of each entry is the track number passed to start.
     */
    private static final int[] TRACKS = { R.raw.menu_music, R.raw.game_music, R.raw.end_game_music };

    private static MediaPlayer sPlayer;
    /** The track playing or last asked for; the menu music until another is chosen. */
    private static int sTrack = 0;

    /**
     * Starts the track, or lets it go on if it is the one already loaded.
     */
    public static void start(Context context, int track) {
        start(context, track, false);
    }

    /**
     * Starts the track; with restart it begins again from the start even if it is already
     * loaded.
     */
    public static void start(Context context, int track, boolean restart) {
        // -1 resolves to the remembered track, so a screen can resume whatever was playing without
        // knowing which track it was.
        if (track == -1) {
            track = sTrack;
        }
        // For the same track without restart, the position is kept and the player only resumes if
        // paused, so moving between screens doesn't restart the music.
        if (sPlayer != null && track == sTrack && !restart) {
            if (!sPlayer.isPlaying()) {
                sPlayer.start();
            }
            return;
        }
        release();
        // The track is remembered before creation, so after a failed create -1 still means this
        // track, and the null player makes the next call try again.
        sTrack = track;
        // The application context is used so the player doesn't keep a screen's context alive.
        sPlayer = MediaPlayer.create(context.getApplicationContext(), TRACKS[track]);
        if (sPlayer == null) {
            Log.e(TAG, "music track " + track + " could not be played");
            return;
        }
        sPlayer.setLooping(true);
        updateVolumeFromPrefs(context);
        sPlayer.start();
    }

    public static void pause() {
        if (sPlayer != null && sPlayer.isPlaying()) {
            sPlayer.pause();
        }
    }

    public static void release() {
        if (sPlayer != null) {
            sPlayer.release();
            sPlayer = null;
        }
    }

    /**
     * Reads the music volume preference (one of the values of array volume_values) and applies it
     * to the player.
     */
    public static void updateVolumeFromPrefs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as text and parsed to a float, then set on both left and right
        // channels. With no player the value is read but not applied; start applies it when it
        // creates one.
        float volume = Float.parseFloat(prefs.getString(context.getString(R.string.key_pref_music_volume), DEFAULT_VOLUME));
        if (sPlayer != null) {
            sPlayer.setVolume(volume, volume);
        }
    }
}
