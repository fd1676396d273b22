package com.zalretra.lightracer3dbasic;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * A pooled copy of one key or touch event, handed from the UI thread to the game thread. The
 * codes are the game's own, not Android's: eventType 1 is a key, 2 a touch; action 1 is key down,
 * 2 key up, 3 touch down, 4 touch move, 5 touch up.
 */
public class InputObject {
	
	public static final int EVENT_TYPE_KEY = 1;
	public static final int EVENT_TYPE_TOUCH = 2;
	public static final int ACTION_KEY_DOWN = 1;
	public static final int ACTION_KEY_UP = 2;
	public static final int ACTION_TOUCH_DOWN = 3;
	public static final int ACTION_TOUCH_MOVE = 4;
	public static final int ACTION_TOUCH_UP = 5;
	
	/**
	 * The queue this object goes back to; add throws if that queue is already full.
	 */
	public ArrayBlockingQueue<InputObject> pool;
	public long time;
	public int eventType;
	public int action;
	public int keyCode;
	public int x;
	public int y;
	
	public InputObject(ArrayBlockingQueue<InputObject> pool) {
		this.pool = pool;
	}
	
	/**
	 * Copies a key event. The caller sets time.
	 */
	public void useEvent(KeyEvent event) {
		eventType = EVENT_TYPE_KEY;
		int a = event.getAction();
		switch (a) {
		case KeyEvent.ACTION_DOWN:
			action = ACTION_KEY_DOWN;
			break;
		case KeyEvent.ACTION_UP:
			action = ACTION_KEY_UP;
			break;
		// Other actions, such as cancel, are stored as 0, which matches none of the constants.
		default:
			action = 0;
		}
		// x and y keep whatever the last touch event using this object left there.
		keyCode = event.getKeyCode();
	}
	
	/**
	 * Copies a touch event. The caller sets time.
	 */
	public void useEvent(MotionEvent event) {
		eventType = EVENT_TYPE_TOUCH;
		int a = event.getAction();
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
		// Actions of a second finger go here too, so they are stored as 0.
		default:
			action = 0;
		}
		// Fractions of a pixel are truncated toward zero.
		x = (int) event.getX();
		y = (int) event.getY();
	}
	
	/**
	 * Puts this object back in the pool it came from, for the next event.
	 */
	public void returnToPool() {
		pool.add(this);
	}
}
