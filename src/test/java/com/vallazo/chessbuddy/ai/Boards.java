package com.vallazo.chessbuddy.ai;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * Sets positions up through the program's own loading path: PositionIO writes the stream that
 * Position.load reads.
 */
public final class Boards {

	/** The pieces by ordinal, as FEN letters. */
	public static final String LETTERS = "PNBRQKpnbrqk";

	private Boards() {
	}

	/**
	 * @param board the 64 squares from a8 to h1, FEN letters or '.' for an empty square; spaces are
	 *            left out
	 */
	public static byte[] bytes(String board, boolean whiteToMove, int whiteCastling, int blackCastling,
			long enPassantBoard) throws IOException {
		board = board.replace(" ", "");
		ChessPiece[] byOrdinal = new ChessPiece[12];
		for (Iterator<ChessPiece> i = ChessPiece.iterator(); i.hasNext();) {
			ChessPiece piece = i.next();
			byOrdinal[piece.getOrdinal()] = piece;
		}
		ChessPiece[] pieces = new ChessPiece[64];
		int inbalance = 0;
		for (int square = 0; square < 64; square++) {
			int ordinal = LETTERS.indexOf(board.charAt(square));
			if (ordinal >= 0) {
				pieces[square] = byOrdinal[ordinal];
				inbalance += pieces[square].getValue();
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PositionIO(new Position()).write(out, inbalance, whiteToMove, pieces, false, false, whiteCastling,
				blackCastling, enPassantBoard);
		return out.toByteArray();
	}

	public static Position load(String board, boolean whiteToMove, int whiteCastling, int blackCastling,
			long enPassantBoard) throws IOException {
		Position position = new Position();
		position.load(new ByteArrayInputStream(bytes(board, whiteToMove, whiteCastling, blackCastling, enPassantBoard)));
		return position;
	}

	public static Position load(String board, boolean whiteToMove) throws IOException {
		return load(board, whiteToMove, Position.NO_CASTLING, Position.NO_CASTLING, 0L);
	}

	/** The position as Position.store writes it. */
	public static byte[] stored(Position position) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		position.store(out);
		return out.toByteArray();
	}

	/** The board as FEN letters and dots, a8 to h1. */
	public static String toString(Position position) {
		StringBuilder board = new StringBuilder();
		for (ChessPiece piece : position.getPieces()) {
			board.append(piece == null ? '.' : LETTERS.charAt(piece.getOrdinal()));
		}
		return board.toString();
	}
}
