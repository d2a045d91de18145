/*
 * Wraps the system vibrator so game code can ask for timed vibrations, which are skipped while
 * vibration is disabled or when no vibrator service was obtained.
 */
package net.rbgrn.lightracer;

import android.content.Context;
import android.os.Vibrator;

/**
 * Vibrates the phone for game events (turns, crashes) when vibration is enabled.
 */
public class VibrationManager {
	private Vibrator vibrator;
	/**
	 * Starts true, so vibrate works until setEnabled(false) is called.
	 */
	private boolean enabled = true;

	public VibrationManager(Context context) {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Vibrates for the given time, if enabled.
	 * 
	 * @param milliseconds
	 *            how long to vibrate
	 */
	public void vibrate(long milliseconds) {
		Vibrator vibrator = this.vibrator;
		// Both conditions must hold; a null vibrator from the constructor makes every call a no-op
		// instead of a NullPointerException.
		if (enabled && vibrator != null) {
			vibrator.vibrate(milliseconds);
		}
	}
}
