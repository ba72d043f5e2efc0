/*
 * Measures elapsed game time in milliseconds across start and pause intervals, and reports it in
 * whole seconds. startClock records a start timestamp and starts a one-second timer that pushes
 * getTime to the listener. pauseClock adds the running interval to the stored total and stops the
 * timer. resetClock and setTime rewrite the stored total and push one update at once, so the
 * listener must be set before any of these calls.
 */
package com.vallazo.chessbuddy;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Clock {
	
	/**
	 * Milliseconds stored from finished intervals; the interval still running is added only by
	 * pauseClock, or counted on the fly in getTime.
	 */
	private int timeAcc = 0;
	private long startTime = 0;
	private boolean clockRunning;
	private TimerTask clockTask;
	private Timer clockTimer;
	private TimeChangedListener listener;
	
	
	public Clock() {
		timeAcc = 0;
		clockRunning = false;
	}

	public void setTimeChangedListener(TimeChangedListener listener) {
		this.listener = listener;
	}

	public synchronized void startClock() {
		if (clockRunning) {
			throw new IllegalStateException("Clock had already been started");
		}
		startTime = new Date().getTime();
		clockRunning = true;
		startTimer();
	}
	
	private void startTimer() {
		if (clockTask == null) {
			clockTask = new TimerTask() {
				@Override
				public void run() {
					listener.timeChanged(getTime());
				}
			};
			clockTimer = new Timer();
			clockTimer.schedule(clockTask, 0, 1000);
		}
	}

	private void stopTimer() {
		if (clockTask != null) {
			clockTask.cancel();
			clockTimer.cancel();
			clockTask = null;
		}
	}

	public synchronized void pauseClock() {
		if (clockRunning) {
			timeAcc += new Date().getTime() - startTime;
			clockRunning = false;
			stopTimer();
		}
	}
	
	public synchronized boolean clockRunning() {
		return clockRunning;
	}

	public void resetClock() {
		synchronized (this) {		
			timeAcc = 0;
			clockRunning = false;
			stopTimer();
		}
		listener.timeChanged(getTime());
	}

	public synchronized int getTime() {
		if (clockRunning) {
			// While running, the open interval is added before dividing: for example, 4500 ms
			// stored plus 2700 ms running gives 7200 / 1000 = 7 seconds.
			return (int)((timeAcc + (new Date().getTime() - startTime)) / 1000);
		}
		else {
			return timeAcc / 1000;
		}
	}

	public void setTime(int seconds) {
		synchronized (this) {		
			timeAcc = seconds * 1000;
			// Restarting startTime makes a running clock count on from the new value instead of
			// adding the time already elapsed.
			startTime = new Date().getTime();
		}
		listener.timeChanged(getTime());
	}
}
