package com.vallazo.chessbuddy.ai;

/**
 * Node tree. Used for RandomDifferent
 */ 

final class NodeTree {
	/**
	 * Unbalanced binary search tree without duplicates. Each add recurses one level per node on
	 * its path.
	 */
	private NodeTree childSmaller, childBigger;
	private int value;

	public NodeTree(int value) {
		this.value = value;
	}

	/**
	 * Tries to add a node. If the node was available returns false, otherwise true,
	 * and adds the node.
	 */ 
	public boolean addIfNotAvailable(int number) {
		boolean result;
		// An equal value, including the root's own value, counts as present and leaves the tree
		// unchanged.
		if (number < value) {
			if (childSmaller == null) {
				childSmaller = new NodeTree(number);
				result = true;
			} else {
				result = childSmaller.addIfNotAvailable(number);
			}
		} else if (number > value) {
			if (childBigger == null) {
				childBigger = new NodeTree(number);
				result = true;
			} else {
				result = childBigger.addIfNotAvailable(number);
			}
		} else {
			result = false;
		}
		return result;
	}
}
