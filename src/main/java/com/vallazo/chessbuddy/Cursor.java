/*
 * Tracks a board cursor as an index from 0 to 63 that wraps at the board edges, and runs a blink
 * cycle on a 500 ms timer that calls gameControl to repaint it. Each move resets a countdown, so
 * the cursor shows steadily for a few ticks, then blinks, then hides until the next move. The
 * timer exists only while the cursor is visible: setVisibility creates it and cancels it.
 * getLocation mirrors the index for the opposite color.
 */
package com.vallazo.chessbuddy;

import java.util.Timer;
import java.util.TimerTask;

public final class Cursor {
	private final static int BLINK_DELAY = 3;					// Start blinking after this number of timer ticks
	private final static int BLINK_DROPOFF = 12;				// Stop blinking after this number of timer ticks
	private final static long BLINK_SPEED = 500;				// Blink period in milliseconds
	private volatile int location;								// 8 x 8 positional index. Goes row by row, with 0 being
																// north-west, 63, south-east
	private volatile boolean userColor;
	private volatile boolean visible;
	private volatile boolean blinkVisible;
	private TimerTask blinkTask;
	private Timer blinkTimer;
	private GameControl gameControl;
	/**
	 * Positive values are steady-display ticks left, and values from zero down to -BLINK_DROPOFF
	 * are blink toggles left. At -BLINK_DROPOFF the cursor stays hidden, so starting there means
	 * there is no blinking before the first move.
	 */
	private int blinkCountDown;
	
	public Cursor(GameControl gameControl) {
		this.gameControl = gameControl;
		reset();
		visible = false;
		blinkVisible = true;
		blinkCountDown = -BLINK_DROPOFF;
	}
	
	public void setUserColor(boolean userColor) {
		this.userColor = userColor;
	}

	public synchronized boolean isVisible() {
		return blinkVisible && visible;
	}
	
	public synchronized void reset() {
		location = 35;	// Default cursor location
	}
	
	/**
	 * Steps through the index in a straight line, so from the first square of a row it lands on
	 * the last square of the row above: 8 becomes 7, and 0 wraps to 63.
	 */
	public void moveLeft() {
		synchronized (this) {
			if (location <= 0)
				location = 63;
			else
				--location;
			blinkCountDown = BLINK_DELAY;
		}
	}

	public void moveRight() {
		synchronized (this) {
			if (location >= 63)
				location = 0;
			else
				++location;
			blinkCountDown = BLINK_DELAY;
		}
	}

	public void moveUp() {
		synchronized (this) {
			// Rows wrap from top to bottom in the same column: 3 becomes 3 + 56 = 59.
			if (location >= 8)
				location -= 8;
			else
				location += 64 - 8;
			blinkCountDown = BLINK_DELAY;
		}
	}

	public void moveDown() {
		synchronized (this) {
			if (location <= 55)
				location += 8;
			else
				location -= 64 - 8;
			blinkCountDown = BLINK_DELAY;
		}
	}

	/**
	 * Diagonal moves apply the horizontal step and then the vertical step, each with its own
	 * wrapping.
	 */
	public void moveLeftUp() {
		synchronized (this) {
			if (location <= 0)
				location = 63;
			else
				--location;
			if (location >= 8)
				location -= 8;
			else
				location += 64 - 8;
			blinkCountDown = BLINK_DELAY;
		}
	}

	public void moveRightUp() {
		synchronized (this) {
			if (location >= 63)
				location = 0;
			else
				++location;
			if (location >= 8)
				location -= 8;
			else
				location += 64 - 8;
			blinkCountDown = BLINK_DELAY;
		}
	}

	public void moveLeftDown() {
		synchronized (this) {
			if (location <= 0)
				location = 63;
			else
				--location;
			if (location <= 55)
				location += 8;
			else
				location -= 64 - 8;
			blinkCountDown = BLINK_DELAY;
		}
	}

	public void moveRightDown() {
		synchronized (this) {
			if (location >= 63)
				location = 0;
			else
				++location;
			if (location <= 55)
				location += 8;
			else
				location -= 64 - 8;
			blinkCountDown = BLINK_DELAY;
		}
	}

	public synchronized int getLocation() {
		// The index is kept from the user's side; for the other color it is mirrored, so 35
		// becomes 28.
		return userColor ? location : 63 - location;
	}

	public synchronized void stopBlinking() {
		blinkCountDown = -BLINK_DROPOFF;
	}
	
	public void setVisibility(boolean visible) {
		synchronized (this) {
			// Acting only on a change stops a repeated visible call from starting a second timer.
			if (this.visible != visible) {
				this.visible = visible;
				if (visible) {
					blinkTask = new TimerTask() {
						@Override
						public void run() {
							synchronized (Cursor.this) {
								// After a move sets the countdown to 3, the cursor shows steadily
								// for three ticks, then toggles twelve times (about six seconds),
								// then stays hidden.
								if (blinkCountDown > 0) {
									--blinkCountDown;		// Cursor is active
									blinkVisible = true;	// Always show it
								} else if (blinkCountDown > -BLINK_DROPOFF) {
									--blinkCountDown;		// Running out of active time
									blinkVisible = !blinkVisible;	// Cursor's still blinking
								} else {
									blinkVisible = false;	// Cursor is now invisible
								}
							}
							gameControl.highLightCursor();
						}
					};
					blinkTimer = new Timer();
					blinkTimer.schedule(blinkTask, 0, BLINK_SPEED);
				} else if (blinkTask != null) {
					blinkTask.cancel();
					blinkTimer.cancel();
				}
			}
		}
		// A final repaint after hiding, made outside the lock, because the cancelled timer no
		// longer calls highLightCursor.
		if (!visible) {
			gameControl.highLightCursor();
		}
	}
}
