/*
 * Cuts the image for one chess piece on one board square out of that piece's drawable, using
 * per-square crop rectangles read from a raw data resource. The rectangles for all twelve pieces
 * are loaded once into a static table indexed by piece ordinal and square, so the first
 * constructor call reads every data file. Each instance keeps its crop record, which supplies getX
 * and getY, and the cropped bitmap returned by getImage.
 */
package com.vallazo.chessbuddy.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.vallazo.chessbuddy.R;
import com.vallazo.chessbuddy.ai.ChessPiece;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Iterator;

public class PieceImage {

	private final PieceCoordinates pc;
	private final Bitmap image;
	
	/**
	 * Twelve rows indexed by piece ordinal and 64 columns by board location; null until the first
	 * instance is built.
	 */
	private static PieceCoordinates[][] pieceCoordinates;
	private static Bitmap lastSourceImage;
	private static int lastSourceID = -1;
	
	public PieceImage(Context context, ChessPiece piece, int boardLocation) {
		
		if (pieceCoordinates == null) {	
			try {
				loadCoordinates(context);		
			} catch (IOException e) {
				System.out.println("Error loading coordinates");
			}
		}
		
		// boardLocation must be 0 to 63 and the table must have loaded; pc has to be set before
		// loadImage, which reads its crop rectangle.
		pc = pieceCoordinates[piece.getOrdinal()][boardLocation];

		image = loadImage(context, piece);
	}
	
	private Bitmap loadImage(Context context, ChessPiece piece) {
				
		int id = getImageResourceID(piece);
		
		Bitmap sourceImage;
		if (id == lastSourceID) {
			sourceImage = lastSourceImage;
		} else {
			BitmapDrawable pieceDrawable = (BitmapDrawable)context.getResources().getDrawable(id);
			sourceImage = pieceDrawable.getBitmap();
		}
		
		// newX and newY give the crop origin in the source image; width and height give the crop
		// size.
		return Bitmap.createBitmap(sourceImage,
				pc.getNewX(), pc.getNewY(), pc.getWidth(), pc.getHeight());
	}
	
	private void loadCoordinates(Context context) throws IOException {

		pieceCoordinates = new PieceCoordinates[12][64];
		
		Iterator<ChessPiece> pieces = ChessPiece.iterator();
		while (pieces.hasNext()) {
			ChessPiece piece = pieces.next();
			
			DataInputStream dis = 
				new DataInputStream(context.getResources().openRawResource(getDataResourceID(piece)));
			
			try {
				// Each file holds 64 records of six big-endian signed shorts, 12 bytes per square
				// and 768 per file; a shorter file ends in EOFException.
				for (int i = 0; i < pieceCoordinates[0].length; i++) {

					int newX = dis.readShort();
					int newY = dis.readShort();
					int x = dis.readShort();
					int y = dis.readShort();
					int width = dis.readShort();
					int height = dis.readShort();
					
					PieceCoordinates pc = new PieceCoordinates(newX, newY, x, y, width, height);
					pieceCoordinates[piece.getOrdinal()][i] = pc;
				}
					
			} finally {
				// Closing in finally releases the raw resource stream even when a read fails.
				dis.close();
			}
		}
	}
	
	private int getImageResourceID(ChessPiece piece) {
		
		// Maps each piece to its drawable; any unmatched piece gives -1.
		return piece == ChessPiece.PAWN_WHITE ? R.drawable.pw_pawn :
			piece == ChessPiece.PAWN_BLACK ? R.drawable.pb_pawn :
			piece == ChessPiece.KNIGHT_WHITE ? R.drawable.pw_knight :
			piece == ChessPiece.BISHOP_WHITE ? R.drawable.pw_bishop :
			piece == ChessPiece.ROOK_WHITE ? R.drawable.pw_rook :
			piece == ChessPiece.QUEEN_WHITE ? R.drawable.pw_queen :
			piece == ChessPiece.KING_WHITE ? R.drawable.pw_king :
			piece == ChessPiece.KNIGHT_BLACK ? R.drawable.pb_knight :
			piece == ChessPiece.BISHOP_BLACK ? R.drawable.pb_bishop :
			piece == ChessPiece.ROOK_BLACK ? R.drawable.pb_rook :
			piece == ChessPiece.QUEEN_BLACK ? R.drawable.pb_queen : 
			piece == ChessPiece.KING_BLACK ? R.drawable.pb_king : -1;
	}

	private int getDataResourceID(ChessPiece piece) {
		
		return piece == ChessPiece.PAWN_WHITE ? R.raw.pw_pawn :
			piece == ChessPiece.PAWN_BLACK ? R.raw.pb_pawn :
			piece == ChessPiece.KNIGHT_WHITE ? R.raw.pw_knight :
			piece == ChessPiece.BISHOP_WHITE ? R.raw.pw_bishop :
			piece == ChessPiece.ROOK_WHITE ? R.raw.pw_rook :
			piece == ChessPiece.QUEEN_WHITE ? R.raw.pw_queen :
			piece == ChessPiece.KING_WHITE ? R.raw.pw_king :
			piece == ChessPiece.KNIGHT_BLACK ? R.raw.pb_knight :
			piece == ChessPiece.BISHOP_BLACK ? R.raw.pb_bishop :
			piece == ChessPiece.ROOK_BLACK ? R.raw.pb_rook :
			piece == ChessPiece.QUEEN_BLACK ? R.raw.pb_queen : 
			piece == ChessPiece.KING_BLACK ? R.raw.pb_king : -1;
	}
		
	public int getX() {
		return pc.getX();
	}
	
	public int getY() {
		return pc.getY();
	}
	
	public Bitmap getImage() {
		return image;
	}

}
