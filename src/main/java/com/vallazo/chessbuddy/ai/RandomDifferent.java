package com.vallazo.chessbuddy.ai;

import java.util.Random;

/**
 * This Random class returns a different (random) number on each call to nextInt()
 * until it is reset.
 */ 

final class RandomDifferent extends Random {
	private static final long serialVersionUID = 1L;
	/**
	 * The root value 0 counts as already drawn, so nextInt never returns 0 until reset and after
	 * it.
	 */
	private NodeTree nodeTree = new NodeTree(0);

	public RandomDifferent() {
		super();
	}

	public RandomDifferent(long seed) {
		super(seed);
	}

	public int nextInt() {
		int proposal = super.nextInt();
		// Redraws until a value not returned since the last reset appears. The tree grows by one
		// node per call.
		while (!nodeTree.addIfNotAvailable(proposal)) {
			proposal = super.nextInt();
		}
		return proposal;
	}

	/**
	 * Resets this Random class.
	 */ 
	public void reset() {
		nodeTree = new NodeTree(0);
	}
}
