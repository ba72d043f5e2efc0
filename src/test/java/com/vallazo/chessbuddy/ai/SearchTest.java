/*
 * Runs Search.doMove on positions with a known outcome and checks the MovePackage it returns, its
 * move and its type, for mate, being mated, stalemate and a third repetition. Further tests drive
 * the Search's threading: repeated searches on one thread, a paused timer while the search is
 * blocked on the position's monitor, and stopThinking during a search.
 */
package com.vallazo.chessbuddy.ai;

import static org.junit.Assert.*;

import org.junit.Test;

public class SearchTest {

	/** Searches on a thread of its own, as GameControl does; doMove lowers its thread's priority. */
	private static MovePackage search(Position position) throws InterruptedException {
		// The one-element array lets the lambda hand its result out, and join makes that write
		// visible to the test thread.
		MovePackage[] reply = new MovePackage[1];
		Thread thinking = new Thread(() -> reply[0] = new Search(position).doMove());
		thinking.start();
		thinking.join();
		return reply[0];
	}

	@Test
	public void findsAMateInOneAndReportsTheUserLost() throws Exception {
		// black to move mates with Ra8-a1
		Position position = Boards.load("r......k ........ ........ ........ ........ .P...... .....PPP ......K.", false);
		MovePackage reply = search(position);
		// LOSE is the user's result. Black mates with Ra8-a1 (0 to 56), since white's f2, g2 and
		// h2 pawns block the king.
		assertEquals(MovePackage.LOSE, reply.getType());
		assertEquals(new Move(0, 56), reply.getMove());
	}

	@Test
	public void reportsBeingMatedAndStalemate() throws Exception {
		MovePackage mated = search(Boards.load("R.....k. .....ppp ........ ........ ........ ........ ........ ......K.", false));
		// Black, to move, is already mated by the a8 rook, so no move comes back and the user
		// wins.
		assertEquals(MovePackage.WIN, mated.getType());
		assertNull(mated.getMove());

		// The black king on h8 has no move against the white king on f7 and queen on g6, and it is
		// not in check.
		MovePackage stalemate = search(Boards.load(".......k .....K.. ......Q. ........ ........ ........ ........ ........", false));
		assertEquals(MovePackage.STALEMATE, stalemate.getType());
		assertNull(stalemate.getMove());
	}

	@Test
	public void reportsAPositionRepeatedAThirdTimeAsRepetition() throws Exception {
		// the black king can only go between h8 and g8
		Position position = Boards.load(".......k R....... ........ ........ .B...... ........ ..K..... ........", true);
		// Each round plays Kc2-d2, Kh8-g8, Kd2-c2 and Kg8-h8. A search after Kc2-d2 must stay
		// NORMAL while that position has been seen fewer than three times.
		for (int i = 0; i < 2; i++) {
			assertTrue(position.makeMoveIfValid(new Move(50, 51)));
			assertEquals(MovePackage.NORMAL, search(position).getType());
			assertTrue(position.makeMoveIfValid(new Move(7, 6)));
			assertTrue(position.makeMoveIfValid(new Move(51, 50)));
			assertTrue(position.makeMoveIfValid(new Move(6, 7)));
		}
		// Kc2-d2 now brings the same position, with black to move, a third time. The reply carries
		// both REPETITION and black's move Kh8-g8.
		assertTrue(position.makeMoveIfValid(new Move(50, 51)));
		MovePackage reply = search(position);
		assertEquals(MovePackage.REPETITION, reply.getType());
		assertEquals(new Move(7, 6), reply.getMove());
	}

	@Test
	public void oneThreadCanSearchMoveAfterMove() throws Exception {
		Position position = new Position();
		Search search = new Search(position);
		search.setLevel(PlayLevel.BABY);
		int[] moves = new int[1];
		Thread thinking = new Thread(() -> {
			// Runs up to Thread.MAX_PRIORITY searches in a row on the same Search and thread,
			// stopping early if one returns no move. The assertion below requires every one to
			// yield a move.
			while (moves[0] < Thread.MAX_PRIORITY && search.doMove().getMove() != null) {
				moves[0]++;
			}
		});
		thinking.start();
		thinking.join();
		assertEquals(Thread.MAX_PRIORITY, moves[0]);
		// Once the searches are over, the Search must no longer report that it is thinking.
		assertFalse(search.isThinking());
	}

	@Test
	public void aSearchEndingWhileItsTimerIsPausedPastTheDeadlineReturns() throws Exception {
		Position position = new Position();
		Search search = new Search(position);
		search.setLevel(PlayLevel.BABY);
		MovePackage[] reply = new MovePackage[1];
		Thread thinking = new Thread(() -> reply[0] = search.doMove());
		// the search waits for the position until the paused timer is past its deadline
		synchronized (position) {
			thinking.start();
			// Spins until the search has begun, so the pause hits a running timer.
			while (!search.isThinking()) {
				Thread.onSpinWait();
			}
			search.pauseThinkTimer();
			// Sleeps a second past BABY's maximum search time while still holding the position's
			// monitor.
			Thread.sleep(PlayLevel.BABY.getMaxSearchTime() * 1000L + 1000);
		}
		try {
			// Once the monitor is released, the search must end within ten seconds with a move,
			// though its timer is still paused.
			thinking.join(10000);
			assertFalse(thinking.isAlive());
			assertNotNull(reply[0].getMove());
		} finally {
			// Resuming the timer and joining in finally keeps the thread from outliving the test
			// when an assertion fails.
			search.resumeThinkTimer();
			thinking.join();
		}
	}

	@Test
	public void stopThinkingMakesDoMoveReturnNull() throws Exception {
		Search search = new Search(Boards.load(
				"r.bqk..r pppp.ppp ..n..n.. ..b.p... ..B.P... ..NP.N.. PPP..PPP R.BQK..R", true));
		search.setLevel(PlayLevel.PRO);
		// Starts as a non-null package, so a null afterwards shows that doMove itself returned
		// null.
		MovePackage[] reply = { new MovePackage(null, 0) };
		Thread thinking = new Thread(() -> reply[0] = search.doMove());
		thinking.start();
		while (!search.isThinking()) {
			Thread.onSpinWait();
		}
		search.stopThinking();
		thinking.join();
		assertNull(reply[0]);
	}
}
