/*
 * Plays positions built by Boards through Position's move rules: castling and what forbids it, en
 * passant, promotion, pinned pieces and undoing moves. Squares run from 0 for a8 to 63 for h1, row
 * by row, so 60 is e1, 62 g1, 58 c1, 4 e8, 6 g8 and 56 a1. The helpers load a board with all
 * castling rights, play from/to pairs that must each be accepted, and ask whether a square is
 * among a piece's valid targets.
 */
package com.vallazo.chessbuddy.ai;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.IOException;
import java.util.List;

public class PositionTest {

	private static final String CASTLE = "r...k..r pppppppp ........ ........ ........ ........ PPPPPPPP R...K..R";

	/**
	 * Only the target square is compared, so any move from that square reaching it counts as
	 * valid.
	 */
	private static boolean valid(Position position, int from, int to) {
		for (Move move : position.listValidMoves(from)) {
			if (move.getToSquare() == to) {
				return true;
			}
		}
		return false;
	}

	private static Position castle(String board, boolean whiteToMove) throws IOException {
		return Boards.load(board, whiteToMove, Position.BOTH_CASTLING, Position.BOTH_CASTLING, 0L);
	}

	/**
	 * Takes from/to pairs in order. A refused move fails the test at once, so later assertions
	 * never run on a position that silently stayed put.
	 */
	private static void play(Position position, int... squares) {
		for (int i = 0; i < squares.length; i += 2) {
			assertTrue(position.makeMoveIfValid(new Move(squares[i], squares[i + 1])));
		}
	}

	@Test
	public void castlesOnBothWingsForBothColours() throws IOException {
		Position white = castle(CASTLE, true);
		// Short castling e1-g1 must also bring the h1 rook to f1, as the expected board shows.
		assertTrue(white.makeMoveIfValid(new Move(60, 62)));
		assertEquals("r...k..r pppppppp ........ ........ ........ ........ PPPPPPPP R....RK.".replace(" ", ""),
				Boards.toString(white));
		// Black answers e8-c8, which must bring the a8 rook to d8.
		play(white, 4, 2);
		assertEquals("..kr...r pppppppp ........ ........ ........ ........ PPPPPPPP R....RK.".replace(" ", ""),
				Boards.toString(white));

		Position black = castle(CASTLE, false);
		// Black castles short, then white castles long, leaving the king on c1 and the rook on d1.
		play(black, 4, 6, 60, 58);
		assertEquals("r....rk. pppppppp ........ ........ ........ ........ PPPPPPPP ..KR...R".replace(" ", ""),
				Boards.toString(black));
	}

	@Test
	public void refusesCastlingThroughOrOutOfCheckAndAfterKingOrRookMovedOrRookTaken() throws IOException {
		// a black rook on f3 attacks f1, which the king passes on the short side
		Position through = castle("r...k..r pppppppp ........ ........ ........ .....r.. PPPPP.PP R...K..R", true);
		assertFalse(valid(through, 60, 62));
		assertTrue(valid(through, 60, 58));

		// A black rook on e3, with the e2 pawn gone, checks the e1 king, so castling is refused on
		// both sides.
		Position outOfCheck = castle("r...k..r pppppppp ........ ........ ........ ....r... PPPP.PPP R...K..R", true);
		assertFalse(valid(outOfCheck, 60, 62));
		assertFalse(valid(outOfCheck, 60, 58));

		Position kingMoved = castle(CASTLE, true);
		// Both kings step aside and back. The board then matches the start, but the castling
		// rights must be gone.
		play(kingMoved, 60, 59, 4, 3, 59, 60, 3, 4);
		assertFalse(valid(kingMoved, 60, 62));
		assertFalse(valid(kingMoved, 60, 58));
		assertFalse(valid(kingMoved, 4, 6));

		Position rookMoved = castle(CASTLE, true);
		// The h1 and a8 rooks move out and back, so white keeps only the long right. After a2-a3
		// hands black the move, black keeps only the short one.
		play(rookMoved, 63, 62, 0, 1, 62, 63, 1, 0);
		assertFalse(valid(rookMoved, 60, 62));
		assertTrue(valid(rookMoved, 60, 58));
		play(rookMoved, 48, 40);
		assertFalse(valid(rookMoved, 4, 2));
		assertTrue(valid(rookMoved, 4, 6));

		// a black bishop takes the white rook on h1 and leaves again
		Position rookTaken = castle("r...k..r pppppppp ........ ........ ....b... ........ PPPPPP.. R...K..R", false);
		// White must lose only the short right, since the a1 rook was never touched.
		play(rookTaken, 36, 63, 48, 40, 63, 36);
		assertFalse(valid(rookTaken, 60, 62));
		assertTrue(valid(rookTaken, 60, 58));
	}

	@Test
	public void takesEnPassantOnlyRightAfterTheDoubleStep() throws IOException {
		String board = "....k... ...p.... ........ ....P... ........ ........ ........ ....K...";
		Position now = Boards.load(board, false);
		// Black's d7-d5 passes the e5 pawn. Taking e5xd6 at once must remove the pawn on d5.
		play(now, 11, 27);
		assertTrue(now.makeMoveIfValid(new Move(28, 19)));
		assertEquals("....k... ........ ...P.... ........ ........ ........ ........ ....K...".replace(" ", ""),
				Boards.toString(now));

		Position later = Boards.load(board, false);
		// A king move by each side in between must make the same capture invalid.
		play(later, 11, 27, 60, 59, 4, 3);
		assertFalse(later.makeMoveIfValid(new Move(28, 19)));

		Position black = Boards.load("....k... ........ ........ ........ ...p.... ........ ....P... ....K...", true);
		// The same for black: after e2-e4, d4xe3 must take the pawn off e4.
		play(black, 52, 36);
		assertTrue(black.makeMoveIfValid(new Move(35, 44)));
		assertNull(black.getPiece(36));
	}

	@Test
	public void promotesWithAndWithoutCaptureToEachPiece() throws IOException {
		ChessPiece[] white = { ChessPiece.QUEEN_WHITE, ChessPiece.ROOK_WHITE, ChessPiece.BISHOP_WHITE,
				ChessPiece.KNIGHT_WHITE };
		ChessPiece[] black = { ChessPiece.QUEEN_BLACK, ChessPiece.ROOK_BLACK, ChessPiece.BISHOP_BLACK,
				ChessPiece.KNIGHT_BLACK };
		for (int i = 0; i < 4; i++) {
			for (int to : new int[] { 1, 0 }) {
				// The b7 pawn promotes on b8 (1) or by taking the a8 rook (0), and black's g2 pawn
				// promotes on g1 (62). A fresh position each round keeps the eight cases apart.
				Position position = Boards.load("r....... .P...... ........ .......k ........ ........ ......p. ..K.....", true);
				assertTrue(position.makeMoveIfValid(new Move(9, to, null, white[i], 0)));
				assertSame(white[i], position.getPiece(to));
				assertNull(position.getPiece(9));
				assertTrue(position.makeMoveIfValid(new Move(54, 62, null, black[i], 0)));
				assertSame(black[i], position.getPiece(62));
			}
		}
	}

	@Test
	public void refusesAMoveThatLeavesTheOwnKingInCheck() throws IOException {
		// The e8 rook pins the e2 bishop to the e1 king, so e2-d3 must be refused.
		Position position = Boards.load("....r..k ........ ........ ........ ........ ........ ....B... ....K...", true);
		byte[] before = Boards.stored(position);
		assertFalse(position.makeMoveIfValid(new Move(52, 43)));
		// A refused move must leave the stored bytes and the side to move untouched, and a legal
		// king move then still goes through.
		assertArrayEquals(before, Boards.stored(position));
		assertTrue(position.getPlayerToMove());
		assertTrue(position.makeMoveIfValid(new Move(60, 59)));
	}

	@Test
	public void unMakeMoveRestoresThePositionExactly() throws IOException {
		// castling, an en passant capture, a capturing promotion, a rook taken on its corner
		Position position = Boards.load("r...k..r ........ ........ ...pP... ........ ........ .p...... R...K..R", true,
				Position.BOTH_CASTLING, Position.BOTH_CASTLING, 1L << (63 - 19));
		for (boolean white : new boolean[] { true, false }) {
			if (!white) {
				// Ke1-d1 hands black the move, so black's moves, including the b2 promotions and
				// b2xa1, are tried from this setup.
				play(position, 60, 59);
			}
			List<Move> moves = position.getMoves();
			for (Move move : moves) {
				byte[] before = Boards.stored(position);
				PositionHashTable.PositionEntry entry = position.getPositionEntry();
				// getMoves may hold moves that makeMove refuses. Those must leave the position
				// unchanged too, so the comparison runs for every move.
				if (position.makeMove(move)) {
					position.unMakeMove(move);
				}
				assertArrayEquals(before, Boards.stored(position));
				// Besides matching bytes, the position's hash table entry must be the very object
				// it was before the move.
				assertSame(entry, position.getPositionEntry());
			}
		}
	}
}
