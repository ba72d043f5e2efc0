/*
 * Pairs a Move with one of the five outcome constants NORMAL to REPETITION; the constructor does
 * not check that type is one of them.
 */
package com.vallazo.chessbuddy.ai;

/**
 * Object containing Move and a type value.
 */ 
public class MovePackage {
	public static final int NORMAL = 0;
	public static final int WIN = 1;
	public static final int LOSE = 2;
	public static final int STALEMATE = 3;
	public static final int REPETITION = 4;

	private Move move;
	private int type;

	public MovePackage(Move move, int type) {
		this.move = move;
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public Move getMove() {
		return move;
	}
}
