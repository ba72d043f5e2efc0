/*
 * Checks the game clock in real time: seconds banked before a pause survive it, counting goes on
 * after a restart, and setting or resetting the time reaches the listener.
 */
package com.vallazo.chessbuddy;

import static org.junit.Assert.*;

import org.junit.Test;

public class ClockTest {

	@Test
	public void banksTimeAcrossPauseAndRestartAndSetTimeRestartsTheCount() throws Exception {
		int[] shown = { -1 };
		Clock clock = new Clock();
		clock.setTimeChangedListener(time -> shown[0] = time);
		clock.startClock();
		// Sleeping just over a second lets at least one whole second pass.
		Thread.sleep(1100);
		clock.pauseClock();
		int banked = clock.getTime();
		assertTrue(banked >= 1);
		Thread.sleep(1100);
		assertEquals(banked, clock.getTime());
		clock.startClock();
		Thread.sleep(1100);
		assertTrue(clock.getTime() > banked);
		clock.setTime(10);
		assertEquals(10, shown[0]);
		assertEquals(10, clock.getTime());
		clock.resetClock();
		assertEquals(0, shown[0]);
		assertFalse(clock.clockRunning());
	}
}
