/*
 * Orders a list of moves for the search as a binary max-heap on preScore and hands them out
 * best-first through the Iterator interface. The constructor scores each move: killer moves at
 * this depth get 10000, moves still at -10000 take the history value for their from and to
 * squares, and the rest keep their score. buildHeap then arranges the array. The scores are
 * written into the Move objects themselves.
 */
package com.vallazo.chessbuddy.ai;

import java.util.Iterator;
import java.util.List;

/**
 * PriorityQueue of moves in the search.
 */ 

public final class PriorityQueue implements Iterator<Move> {
	private final List<Move> moves;
	private final Killers killers;
	private final int depth;
	private final short[][] history;
	private int heapSize;
	private final Move[] moveArray;
	private static final int KILLER_SCORE = 10000;

	public PriorityQueue(List<Move> moves, Killers killers, short[][] history, int depth) {
		this.moves = moves;
		this.killers = killers;
		this.depth = depth;
		this.history = history;
		heapSize = moves.size();
		moveArray = new Move[heapSize];
		initScores();
		buildHeap();
	}

	private void initScores() {
		for (int i = 0; i < heapSize; i++) {
			Move m = moves.get(i);
			moveArray[i] = m;

			if (killers.getKillerIndex(m, depth) != -1) {
				m.setPreScore(KILLER_SCORE);
			} else if (m.getPreScore() == -10000) {
				m.setPreScore(history[m.getFromSquare()][m.getToSquare()]);
			}
		}
	}

	// Build the heap from the array.
	private void buildHeap() {
		// Heap indices are 1-based, index i living at moveArray[i-1] with children 2i and 2i+1;
		// indices above heapSize/2 are leaves, so with 5 moves only 2 and then 1 are sifted down.
		for (int i = heapSize / 2; i >= 1; i--) {
			heapify(i);
		}
	}

	// The heart of the heap sort.
	private void heapify(int i) {
		int left = i * 2;
		int right = left + 1;
		int largest;

		if (left <= heapSize && moveArray[left - 1].getPreScore() > moveArray[i - 1].getPreScore()) {
			largest = left;
		} else {
			largest = i;
		}

		if (right <= heapSize && moveArray[right - 1].getPreScore() > moveArray[largest - 1].getPreScore()) {
			largest = right;
		}

		if (largest != i) {
			Move swap = moveArray[i - 1];
			moveArray[i - 1] = moveArray[largest - 1];
			moveArray[largest - 1] = swap;
			heapify(largest);
		}
	}

	public boolean hasNext() {
		return heapSize >= 1;
	}

	/**
	 * Callers must check hasNext first, since an empty heap has no element at index 0. The last
	 * element replaces the root, the heap shrinks by one, and heapify restores order.
	 */
	public Move next() {
		Move max = moveArray[0];
		moveArray[0] = moveArray[heapSize - 1];
		heapSize--;
		heapify(1);
		return max;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}
}
