package com.vallazo.chessbuddy.ui;

/**
 * One record of a piece coordinate file: where the piece is cropped from its sheet (newX, newY,
 * width, height) and where the crop is drawn in the board view (x, y).
 */
public class PieceCoordinates {
	private final int newX, newY, x, y, width, height;

	public PieceCoordinates(int newX, int newY, int x, int y, int width, int height) {
		this.newX = newX;
		this.newY = newY;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getNewX() {
		return newX;
	}

	public int getNewY() {
		return newY;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
