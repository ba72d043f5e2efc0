/*
 * Receives board touches as candidate square indices and key presses from BoardView.
 */
package com.vallazo.chessbuddy.ui;

public interface BoardClickedListener {
	public void boardClicked(final int[] squareIds);
	
	public boolean boardMoved(final int keyCode);
}
