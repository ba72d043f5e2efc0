/*
 * Checks where the board cursor wraps at each edge and how choosing black mirrors it.
 */
package com.vallazo.chessbuddy;

import static org.junit.Assert.*;

import org.junit.Test;

public class CursorTest {

	@Test
	public void wrapsAtEveryEdgeAndMirrorsForBlack() {
		Cursor cursor = new Cursor(null);
		cursor.setUserColor(GameControl.USER_COLOR_WHITE);
		assertEquals(35, cursor.getLocation());
		for (int i = 0; i < 4; i++) {
			cursor.moveUp();
		}
		assertEquals(3, cursor.getLocation());
		cursor.moveUp();
		// Up from the top row wraps to the bottom row of the same column: 3 + 56 = 59.
		assertEquals(59, cursor.getLocation());
		cursor.moveDown();
		assertEquals(3, cursor.getLocation());
		for (int i = 0; i < 3; i++) {
			cursor.moveLeft();
		}
		assertEquals(0, cursor.getLocation());
		cursor.moveLeft();
		assertEquals(63, cursor.getLocation());
		cursor.moveRight();
		assertEquals(0, cursor.getLocation());
		cursor.moveRight();
		cursor.setUserColor(GameControl.USER_COLOR_BLACK);
		// For black the square is mirrored, so 1 becomes 63 - 1 = 62.
		assertEquals(62, cursor.getLocation());
	}
}
