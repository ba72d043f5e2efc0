/*
 * Checks the search's hash structures and move ordering with no Position or Search behind them:
 * ScoreHashTable lookups and collision detection, whether the side to move enters
 * HashCodeGenerator's hash, PositionHashTable's shared-address entries and removal, and the order
 * in which PriorityQueue hands out moves.
 */
package com.vallazo.chessbuddy.ai;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Arrays;

public class HashTablesTest {

	@Test
	public void scoreHashTableReturnsWhatWasPutAndSignalsCollisions() throws Exception {
		ScoreHashTable table = new ScoreHashTable(4);
		// An empty slot answers Integer.MIN_VALUE, which this test reads as "no score stored".
		assertEquals(Integer.MIN_VALUE, table.get(0x12340005));
		table.put(0x12340005, 77);
		assertEquals(77, table.get(0x12340005));
		table.put(0x56780006, -5);
		assertEquals(-5, table.get(0x56780006));
		try {
			// 0x43210005 was never put, yet the table is expected to see it clash with the
			// 0x12340005 entry and throw HashCollisionException instead of returning 77.
			table.get(0x43210005);
			fail();
		} catch (HashCollisionException expected) {
		}
	}

	@Test
	public void theSideToMoveIsPartOfThePositionsHash() {
		HashCodeGenerator generator = new HashCodeGenerator();
		ChessPiece[] pieces = new ChessPiece[64];
		pieces[4] = ChessPiece.KING_BLACK;
		pieces[60] = ChessPiece.KING_WHITE;
		generator.initialize(pieces, Position.WHITE, Position.NO_CASTLING, Position.NO_CASTLING);
		// Switching the player after a white setup must give the same hash as setting black to
		// move directly, so the incremental and fresh hashes agree.
		generator.registerSwitchPlayer();
		int afterWhitesMove = generator.getHashCode();
		generator.initialize(pieces, Position.BLACK, Position.NO_CASTLING, Position.NO_CASTLING);
		assertEquals(afterWhitesMove, generator.getHashCode());
	}

	@Test
	public void positionHashTableCountsChainsAndRemovesEntriesSharingAnAddress() {
		// These keys share one address. After 30 and 10 are removed, 20 must keep its count of 2.
		// get on a removed key is expected to hand back a new entry with amount 0.
		PositionHashTable table = new PositionHashTable(1);
		table.get(10).increaseAmount();
		table.get(20).increaseAmount();
		table.get(30).increaseAmount();
		assertEquals(2, table.get(20).increaseAmount());
		table.remove(30);
		table.remove(10);
		assertEquals(2, table.get(20).getAmount());
		assertEquals(0, table.get(30).getAmount());
		PositionHashTable.PositionEntry first = table.get(10);
		table.remove(30);
		// Removing 30 again must unlink only the entry get(30) created above, so 10's entry stays
		// the same object.
		assertSame(first, table.get(10));
		assertEquals(2, table.get(20).getAmount());
	}

	@Test
	public void priorityQueueYieldsKillersFirstThenByScore() {
		Killers killers = new Killers(Search.MAX_PLY_DEPTH, 2);
		Move killer = new Move(1, 2);
		killers.addKiller(new Move(1, 2), 3);
		Move quiet = new Move(3, 4);
		Move capture = new Move(5, 6, ChessPiece.PAWN_BLACK, 1600);
		Move history = new Move(7, 8);
		short[][] counts = new short[64][64];
		counts[7][8] = 5;
		// The last argument is the same 3 given to addKiller, so the stored killer applies. That
		// killer is a separate but equal Move, and the queue must return the list's own object.
		PriorityQueue queue = new PriorityQueue(Arrays.asList(quiet, history, capture, killer), killers, counts, 3);
		assertSame(killer, queue.next());
		assertSame(capture, queue.next());
		assertSame(history, queue.next());
		assertSame(quiet, queue.next());
		assertFalse(queue.hasNext());
	}
}
