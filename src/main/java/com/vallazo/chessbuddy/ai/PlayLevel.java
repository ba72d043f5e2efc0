package com.vallazo.chessbuddy.ai;

import java.util.Iterator;

/**
 * Different play levels for ChessBuddy.
 */ 

public class PlayLevel {
	/**
	 * Ordinals are handed out in declaration order, 0 for BABY up to 4 for PRO. PRIVATE_VALUES
	 * must list the levels in the same order so getLevel(getOrdinal()) returns the same level.
	 */
	public static final PlayLevel BABY = new PlayLevel(20, 1, 1);
	public static final PlayLevel EASY = new PlayLevel(40, 1, 8);
	public static final PlayLevel MEDIUM = new PlayLevel(100, 2, 7);
	public static final PlayLevel HARD = new PlayLevel(300, 3, 7);
	public static final PlayLevel PRO = new PlayLevel(300, 4, 10);
	private static final PlayLevel[] PRIVATE_VALUES = { BABY, EASY, MEDIUM, HARD, PRO };
	/**
	 * This runs after the constants above are built, so it only resets the counter. The default 0
	 * already numbered them.
	 */
	private static int nextOrdinal = 0;
	private final int ordinal = nextOrdinal++;
	private final int maxSearchTime;
	private final int maxSearchDepth;
	private final int maxQuiescenceDepth;

	private PlayLevel(int maxSearchTime, int maxSearchDepth, int maxQuiescenceDepth) {
		this.maxSearchTime = maxSearchTime;
		this.maxSearchDepth = maxSearchDepth;
		this.maxQuiescenceDepth = maxQuiescenceDepth;
	}

	/**
	 * Yields the levels from BABY to PRO. Calling next after the last one throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static Iterator<PlayLevel> iterator() {
		return new Iterator<PlayLevel>() {
			int index = 0;

			public boolean hasNext() {
				return index < PRIVATE_VALUES.length;
			}

			public PlayLevel next() {
				return PRIVATE_VALUES[index++];
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * An ordinal outside 0 to size() - 1 throws ArrayIndexOutOfBoundsException.
	 */
	public static PlayLevel getLevel(int ordinal) {
		return PRIVATE_VALUES[ordinal];
	}

	public static int size() {
		return PRIVATE_VALUES.length;
	}

	public int getOrdinal() {
		return ordinal;
	}

	/**
	 * The max search depth.
	 */ 
	public int getMaxSearchDepth() {
		return maxSearchDepth;
	}

	/**
	 * This value gives the maximal search depth which the alpha beta 
	 * should search forwards till only 'quiet' moves remain. It is to avoid 
	 * the horizon effect.
	 */ 
	public int getMaxQuiescenceDepth() {
		return maxQuiescenceDepth;
	}

	/**
	 * Returns the maximum search time.
	 */ 
	public int getMaxSearchTime() {
		return maxSearchTime;
	}
}
