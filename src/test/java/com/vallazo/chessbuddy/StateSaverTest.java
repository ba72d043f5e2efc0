/*
 * Checks the save format. A played position with castling rights, an en passant chance and both
 * clocks goes out through flattenGame and comes back unchanged through loadFlattenedGame. A stored
 * position must also stop reading at its own end.
 */
package com.vallazo.chessbuddy;

import static com.vallazo.chessbuddy.BoardDriver.*;
import static org.junit.Assert.*;

import com.vallazo.chessbuddy.ai.Boards;
import com.vallazo.chessbuddy.ai.Move;
import com.vallazo.chessbuddy.ai.Position;
import com.vallazo.chessbuddy.ui.BoardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SCREEN)
public class StateSaverTest {

	@After
	public void tearDown() throws Exception {
		reset();
	}

	@Test
	public void flattensAndLoadsBackCastlingRightsEnPassantAndClocks() throws Exception {
		BoardActivity board = launch();
		StateSaver saver = StateSaver.getInstance();
		// 1.e4 Nc6 2.e5 Rb8 3.Nf3 d5: black can only castle short, white may take d5 en passant
		Position played = new Position();
		int[] moves = { 52, 36, 1, 18, 36, 28, 0, 1, 62, 45, 11, 27 };
		for (int i = 0; i < moves.length; i += 2) {
			// Every move must be legal; Ra8-b8 (0 to 1) removes black's long castling, and d7-d5
			// (11 to 27) beside the e5 pawn opens en passant.
			assertTrue(played.makeMoveIfValid(new Move(moves[i], moves[i + 1])));
		}
		saver.setPosition(played);
		GameControl.getInstance().setClocks(75, 130);
		byte[] game = saver.flattenGame();

		Position loaded = new Position();
		saver.setPosition(loaded);
		// Clearing the clocks first means the 75 and 130 checked below can only come from the
		// bytes.
		GameControl.getInstance().resetClocks();
		saver.loadFlattenedGame(game);
		assertArrayEquals(Boards.stored(played), Boards.stored(loaded));
		assertEquals(75, board.getClock1View().getTime());
		assertEquals(130, board.getClock2View().getTime());
		// e5 takes d5 en passant by moving to d6, 28 to 19, which only works if that right was
		// restored.
		assertTrue(loaded.makeMoveIfValid(new Move(28, 19)));

		try {
			// Loading slot 3 is expected to fail with an IOException.
			saver.loadGame(3);
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void positionStreamEndsAfterItsLastPiece() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Position().store(out);
		// A value written after the position must still be readable once load() returns.
		new DataOutputStream(out).writeInt(12345);
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		new Position().load(in);
		assertEquals(12345, new DataInputStream(in).readInt());
	}
}
