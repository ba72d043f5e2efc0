/*
 * Pairs a square with a float distance so that a list of them can be sorted nearest first.
 */
package com.vallazo.chessbuddy.ui;

public class SquareDistance implements Comparable<SquareDistance> {

	private int square;
	private float distance;
	
	public SquareDistance(int square, float distance) {
		this.square = square;
		this.distance = distance;
	}
	
	/**
	 * Compare this instance with another SquareDistance
	 * based on their distance.
	 */
	@Override
	public int compareTo(SquareDistance another) {	 
		// signum keeps small gaps from truncating to zero: 0.3 against 0.7 gives -1.
		return (int)Math.signum(this.distance - another.distance);
	}
	
	public int getSquare() {
		return square;
	}
	
	public float getDistance() {
		return distance;
	}
}
