/*
 * Carries one key or touch event between threads as plain fields. useEvent or useEventHistory
 * refills the object, and returnToPool hands it back to its ArrayBlockingQueue. A reader must
 * finish with the fields before returning the object, because the next taker overwrites them.
 */
package net.rbgrn.lightracer;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * A pooled copy of a key or touch event, handed from the UI thread to the game thread
 * (LightRacerGameThread.feedInput). The game thread gives it back with returnToPool() once it has
 * been processed, so input makes no garbage.
 */
public class InputObject {
	private static final byte EVENT_TYPE_KEY = 1;
	private static final byte EVENT_TYPE_TOUCH = 2;
	private static final int ACTION_TOUCH_DOWN = 3;
	private static final int ACTION_TOUCH_MOVE = 4;
	private static final int ACTION_TOUCH_UP = 5;

	private ArrayBlockingQueue<InputObject> pool;
	/* 1 key event, 2 motion event */
	public byte eventType;
	/* key events: KeyEvent's action; motion events: 3 down, 4 move, 5 up */
	public int action;
	public int keyCode;
	/* touch location in view coordinates */
	public int x;
	public int y;

	/**
	 * @param pool
	 *            the pool this object goes back to after use
	 */
	public InputObject(ArrayBlockingQueue<InputObject> pool) {
		this.pool = pool;
	}

	/**
	 * Copies a key event.
	 */
	public void useEvent(KeyEvent event) {
		// A key event leaves x and y as the previous use set them, so only keyCode and action are
		// meaningful here.
		eventType = EVENT_TYPE_KEY;
		action = event.getAction();
		keyCode = event.getKeyCode();
	}

	/**
	 * Copies a touch event.
	 */
	public void useEvent(MotionEvent event) {
		eventType = EVENT_TYPE_TOUCH;
		// ACTION_MASK strips the pointer-index bits. Any other action, including the secondary
		// pointer down and up actions, is stored as 0.
		int a = event.getAction() & MotionEvent.ACTION_MASK;
		switch (a) {
		case MotionEvent.ACTION_DOWN:
			action = ACTION_TOUCH_DOWN;
			break;
		case MotionEvent.ACTION_MOVE:
			action = ACTION_TOUCH_MOVE;
			break;
		case MotionEvent.ACTION_UP:
			action = ACTION_TOUCH_UP;
			break;
		default:
			action = 0;
		}
		// The float view coordinates are truncated to whole pixels.
		x = (int) event.getX();
		y = (int) event.getY();
	}

	/**
	 * Copies one of the batched historical samples of a move event.
	 */
	public void useEventHistory(MotionEvent event, int historyItem) {
		eventType = EVENT_TYPE_TOUCH;
		// The action is fixed to move, since this is called for the batched history samples of
		// move events.
		action = ACTION_TOUCH_MOVE;
		x = (int) event.getHistoricalX(historyItem);
		y = (int) event.getHistoricalY(historyItem);
	}

	/**
	 * Gives this object back to its pool.
	 */
	public void returnToPool() {
		// ArrayBlockingQueue.add throws IllegalStateException when the queue is already full, so
		// each taken object should come back once.
		pool.add(this);
	}
}
