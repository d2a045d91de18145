/*
 * Hosts the game's surface and hands its lifecycle to one LightRacerGameThread created along with
 * the view. Surface callbacks reach the thread as setSurfaceCreated and setSurfaceSize calls, and
 * release() cuts that link and stops the thread. Every method reads the thread field into a local
 * once, because release may set the field to null while a callback or a pause call is running.
 */
package net.rbgrn.lightracer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The game's drawing surface (id lightracer in layout game). It makes the LightRacerGameThread
 * that draws into it, fixes the surface to the engine's logical size (FIXED_WIDTH x FIXED_HEIGHT,
 * scaled by the system to the view) and tells the thread when the surface is created, changed
 * and destroyed. The activity starts the thread (getThread()).
 */
public class LightRacerView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "LightRacerView";

	private LightRacerGameThread thread;

	public LightRacerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// The fixed size is set before the thread exists, so the thread always draws into a
		// surface of the engine's logical size, whatever size the view has.
		holder.setFixedSize(LightRacerGameThread.FIXED_WIDTH, LightRacerGameThread.FIXED_HEIGHT);

		thread = new LightRacerGameThread(holder, context);

		// key events reach the activity through the focused view
		setFocusable(true);
	}

	/**
	 * @return the game thread drawing into this view
	 */
	public LightRacerGameThread getThread() {
		return thread;
	}

	/**
	 * Pauses the game (at the end of the current tick).
	 */
	public void pause() {
		LightRacerGameThread thread = this.thread;
		if (thread != null) {
			thread.pause();
		}
	}

	/**
	 * Resumes the game (also when a pause asked for is still waiting for the end of its tick).
	 */
	public void unpause() {
		LightRacerGameThread thread = this.thread;
		if (thread != null) {
			thread.unpause();
		}
	}

	/**
	 * Detaches the view from its thread and waits for the thread's loop to end, so that the
	 * activity's release of the thread afterwards can't pull the world from under a running tick.
	 */
	public void release() {
		getHolder().removeCallback(this);
		LightRacerGameThread thread = this.thread;
		// The field is cleared before the join, so pause, unpause and the surface callbacks do
		// nothing from here on.
		this.thread = null;
		// Joining from the game thread itself would wait forever for its own end, so in that case
		// the reference is only dropped.
		if (thread != null && thread != Thread.currentThread()) {
			thread.setRunning(false);
			try {
				thread.join();
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated");
		LightRacerGameThread thread = this.thread;
		if (thread != null) {
			thread.setSurfaceCreated(true);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged " + width + "x" + height + ", view " + getWidth() + "x" + getHeight());
		LightRacerGameThread thread = this.thread;
		if (thread != null) {
			// Both the surface's fixed size and the view's real size are passed, because the two
			// differ when the system scales the surface.
			thread.setSurfaceSize(width, height, getWidth(), getHeight());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed");
		LightRacerGameThread thread = this.thread;
		if (thread != null) {
			thread.setSurfaceCreated(false);
		}
	}
}
