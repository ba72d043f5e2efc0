/*
 * Holds one move from a source square to a target square together with what is needed to take it
 * back: the captured piece, the promotion piece, an en passant flag, and castling-right changes
 * for the mover and for the opponent. preScore is an ordering score used by PriorityQueue, where
 * -10000 means the move has no score yet. Two moves are equal when their squares and promotion
 * piece match, whichever constructor built them.
 */
package com.vallazo.chessbuddy.ai;

/**
 * Move object to play moves on a position and remember the move so the player can undo it.
 */

public class Move {
	private int fromSquare, toSquare;
	private ChessPiece capturedPiece;
	/**
	 * Only castlingChangeOpposite has an initializer here; it stays 0 unless the setter is called
	 * after construction, while castlingChange is set by every constructor.
	 */
	private int castlingChange, castlingChangeOpposite = 0;
	private ChessPiece promotedPiece;
	private int preScore;
	private boolean enPassant = false;

	public Move(int fromSquare, int toSquare) {
		this.fromSquare = fromSquare;
		this.toSquare = toSquare;
		capturedPiece = null;
		castlingChange = 0;
		promotedPiece = null;
		// -10000 marks the move as unscored; PriorityQueue.initScores checks for this exact value
		// and replaces it with a history score.
		preScore = -10000;
	}

	public Move(int fromSquare, int toSquare, ChessPiece capturedPiece, int preScore) {
		this.fromSquare = fromSquare;
		this.toSquare = toSquare;
		this.capturedPiece = capturedPiece;
		this.preScore = preScore;
		castlingChange = 0;
		promotedPiece = null;
	}

	public Move(int fromSquare, int toSquare, ChessPiece capturedPiece, ChessPiece promotedPiece, int preScore) {
		this.fromSquare = fromSquare;
		this.toSquare = toSquare;
		this.capturedPiece = capturedPiece;
		this.promotedPiece = promotedPiece;
		this.preScore = preScore;
		castlingChange = 0;
	}

	public Move(int fromSquare, int toSquare, ChessPiece capturedPiece, boolean enPassant, int castlingChange, int preScore) {
		this.fromSquare = fromSquare;
		this.toSquare = toSquare;
		this.capturedPiece = capturedPiece;
		this.castlingChange = castlingChange;
		this.enPassant = enPassant;
		this.preScore = preScore;
		promotedPiece = null;
	}

	public int getFromSquare() {
		return fromSquare;
	}

	public int getToSquare() {
		return toSquare;
	}

	public ChessPiece getCapturedPiece() {
		return capturedPiece;
	}

	public int getCastlingChange() {
		return castlingChange;
	}

	public ChessPiece getPromotedPiece() {
		return promotedPiece;
	}

	public void setPreScore(int preScore) {
		this.preScore = preScore;
	}

	public int getPreScore() {
		return preScore;
	}

	public boolean isEnPassant() {
		return enPassant;
	}

	public int getCastlingChangeOpposite() {
		return castlingChangeOpposite;
	}

	public void setCastlingChangeOpposite(int castlingChangeOpposite) {
		this.castlingChangeOpposite = castlingChangeOpposite;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result;
		if (!(obj instanceof Move)) {
			result = false;
		} else {
			Move compareMove = (Move) obj;
			// The promotion piece is compared by reference, and the captured piece, en passant
			// flag, castling changes and preScore are ignored.
			result = compareMove.fromSquare == fromSquare && compareMove.toSquare == toSquare
					&& compareMove.promotedPiece == promotedPiece;
		}
		return result;
	}
}
