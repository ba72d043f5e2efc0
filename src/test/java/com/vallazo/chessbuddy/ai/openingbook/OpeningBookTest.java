/*
 * Walks the opening book loaded from the Robolectric application's resources. registerMove follows
 * the played moves along book lines, reset returns to the start, and doMove picks a book reply and
 * moves on past it.
 */
package com.vallazo.chessbuddy.ai.openingbook;

import static org.junit.Assert.*;

import com.vallazo.chessbuddy.ai.Move;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpeningBookTest {

	private static OpeningBook book() throws Exception {
		return new OpeningBook(RuntimeEnvironment.getApplication());
	}

	@Test
	public void registerMoveFollowsABookLineAndRefusesOthers() throws Exception {
		OpeningBook book = book();
		assertTrue(book.registerMove(new Move(52, 36)));	// e2-e4
		assertFalse(book.registerMove(new Move(48, 40)));	// a2-a3 is not in the book
		// The refused a2-a3 left the book where it was, so e7-e5 still answers e2-e4.
		assertTrue(book.registerMove(new Move(12, 28)));	// e7-e5 still follows e2-e4
		assertTrue(book.registerMove(new Move(62, 45)));	// g1-f3
		book.reset();
		assertFalse(book.registerMove(new Move(12, 28)));
	}

	@Test
	public void doMoveAnswersOnlyWithChildrenAndNullAtALeaf() throws Exception {
		OpeningBook book = book();
		List<Move> firstMoves = Arrays.asList(new Move(52, 36), new Move(51, 35), new Move(50, 34), new Move(62, 45));
		// Forty resets and picks, each of which must be one of the four first moves listed here.
		for (int i = 0; i < 40; i++) {
			book.reset();
			assertTrue(firstMoves.contains(book.doMove()));
		}
		book.reset();
		assertTrue(book.registerMove(new Move(50, 34)));	// c2-c4
		List<Move> replies = Arrays.asList(new Move(12, 28), new Move(6, 21));
		assertTrue(replies.contains(book.doMove()));
		// The book has moved on to the reply picked just above, and no further book move is
		// expected from there.
		assertNull(book.doMove());
	}
}
