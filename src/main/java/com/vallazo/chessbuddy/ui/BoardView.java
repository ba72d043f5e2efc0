/*
 * Draws a chessboard bitmap in perspective, with square highlights and piece images on top, and
 * maps touches back to board squares. The piece array, cached images, highlights and orientation
 * flag are shared between the caller's thread and onDraw and are guarded by the view's own
 * monitor; each setter changes them under that lock and then calls postInvalidate. Square outlines
 * are found by pushing model-space corners through fixed modelview, perspective and viewport
 * matrices. A touch goes the other way: device coordinates to normalized coordinates, then a ray
 * test against the two triangles of the board quad, perspective-corrected board coordinates,
 * neighbouring squares, and finally the listener.
 */
package com.vallazo.chessbuddy.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.Matrix;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.vallazo.chessbuddy.R;
import com.vallazo.chessbuddy.ai.ChessPiece;
import com.vallazo.chessbuddy.ai.Move;
import com.vallazo.chessbuddy.math.Vector3D;

import java.util.Set;
import java.util.TreeSet;

public class BoardView extends View {
	private final Bitmap boardBitmap;
	private final int width, height;
	/**
	 * Indexed by board square 0–63, with 0 being a1.
	 */
	private ChessPiece[] chessPieces = new ChessPiece[64];
	/**
	 * Cached image per board square; each image is built with the on-screen square, which is
	 * mirrored when userColor is false.
	 */
	private PieceImage[] pieceImages = new PieceImage[64];
	private float scale;
	private BoardClickedListener boardClickListener;
	/**
	 * ARGB fill colour per square; 0 means the square is not highlighted.
	 */
	private int[] squareHighlights = new int[64];
	/**
	 * When true, square i is drawn at position i; when false, the board is turned 180 degrees by
	 * drawing square i at 63 - i.
	 */
	private boolean userColor;

	public BoardView(Context context) {
		this(context, null);
	}
	
	public BoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Load the android asset
		final BitmapDrawable boardDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.board);
		boardBitmap = boardDrawable.getBitmap();
		// The ratio between density-independent pixels and screen pixels
		scale = context.getResources().getDisplayMetrics().density;

		// Save the width and height of the bitmap
		this.width = boardBitmap.getWidth();
		// Adds room for the board bitmap, which onDraw draws shifted down by OFFSET_Y dp; for
		// example at density 1.5 this is 69 extra pixels.
		this.height = boardBitmap.getHeight() + (int) (OFFSET_Y * scale);
		
		// Focusable so that onKeyDown receives key events.
		setFocusable(true);
	}
	
	public synchronized void setBoardClickedListener(final BoardClickedListener boardClickListener) {
		this.boardClickListener = boardClickListener;
	}
	
	/**
	 * Blinks the piece off the source square, then onto the target, redrawing every 100 ms. That
	 * is about one second of Thread.sleep in total, so it belongs on a background thread; sleeping
	 * on the UI thread would block the redraws it posts.
	 */
	public void showMove(final Move move) {
		final int fromSquare = move.getFromSquare();
		final int toSquare = move.getToSquare();
		// The piece is read before the source square is cleared and is used for every frame.
		final ChessPiece piece = chessPieces[fromSquare];
		// Remove from fromSquare
		int i;
		for (i = 0; i < 5; ++i) {
			synchronized (BoardView.this) {
				// i = 0..4 gives empty, piece, empty, piece, empty, so the source square ends up
				// empty.
				chessPieces[fromSquare] = (i % 2 == 0) ? null : piece;
				updatePieceImage(fromSquare);
			}
			postInvalidate();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
		// Add to toSquare
		for (i = 0; i < 5; ++i) {
			synchronized (BoardView.this) {
				// i = 0..4 gives piece, empty, piece, empty, piece, so the target square ends up
				// holding the piece.
				chessPieces[toSquare] = (i % 2 == 0) ? piece : null;
				updatePieceImage(toSquare);
			}
			postInvalidate();
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
	}
	
	public void setUserColor(final boolean userColor) {
		synchronized (BoardView.this) {
			this.userColor = userColor;
	        // Every image is rebuilt because the on-screen square of each piece depends on
	        // userColor.
	        for (int i = 0; i < pieceImages.length; ++i) {
	        	updatePieceImage(i);
	        }
		}
        postInvalidate();
	}

	public void setPieces(ChessPiece[] chessPieces) {
		if (chessPieces == null) throw new NullPointerException();
		final boolean[] diff = new boolean[64];
		int i;
		// The comparison is by reference, so only squares whose object changed get a new image. An
		// array shorter than 64 leaves the remaining squares as they were.
		for (i = 0; i < chessPieces.length; ++i) {
			diff[i] = (this.chessPieces[i] != chessPieces[i]);
		}
		synchronized (BoardView.this) {
			System.arraycopy(chessPieces, 0, this.chessPieces, 0, chessPieces.length);
		}
		for (i = 0; i < pieceImages.length; ++i) {
			if (diff[i] == true) updatePieceImage(i);
		}
		postInvalidate();
	}
	
	/**
	 * Builds or clears the cached image for board square i, positioned at its on-screen square.
	 */
	private synchronized void updatePieceImage(final int i) {
		int square;
		if (userColor == true) {
    		square = i;
    	} else {
    		square = 63 - i;
    	}
		pieceImages[i] = (chessPieces[i] == null) ? null : new PieceImage(getContext(), chessPieces[i], square);
	}
	
	public void setSquareHighlights(final int[]squareHighlights) {
		synchronized (BoardView.this) {
			if (squareHighlights.length != 64) throw new IllegalArgumentException();
			// The caller's array is kept by reference, so later changes to it appear on the next
			// redraw.
			this.squareHighlights = squareHighlights;
		}
		postInvalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The view always asks for the bitmap size plus the top offset, whatever the parent
		// offers.
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onDraw(final Canvas canvas) {
		// Draw the board
		canvas.drawBitmap(boardBitmap, 0, OFFSET_Y * scale, null);
		
		// Draw the highlighted squares
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL); 	 
		synchronized (BoardView.this) {
			// Paint the highlighted squares
			int i;
			for (i = 0; i < squareHighlights.length; ++i) {
				if (squareHighlights[i] != 0) {
					// The outline is computed for the on-screen position of square i.
					final float[] sq = getCoordinatesForSquare((userColor == true) ? i : 63 - i);
					final Path path = new Path();
				    // Corners are visited as front-left, front-right, back-right, back-left, so
				    // the path runs around the quad's edge instead of across its diagonal.
				    path.moveTo(sq[0], sq[1]);
				    path.lineTo(sq[2], sq[3]);
				    path.lineTo(sq[6], sq[7]);
				    path.lineTo(sq[4], sq[5]);
				    path.close();
				    paint.setColor(squareHighlights[i]);
					canvas.drawPath(path, paint);
				}
			}
			// Paint the chess pieces
			for (i = 0; i < pieceImages.length; ++i) {
				// Pieces are painted in on-screen order 0–63 in both orientations.
				final PieceImage pi = pieceImages[(userColor == true) ? i : 63 - i];
				if (pi != null) {
					canvas.drawBitmap(pi.getImage(), pi.getX(), pi.getY(), null);
				}
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Convert to GL viewport coordinates
			// One extra pixel is added when scale > 1
			final float x = event.getX() + (VIEWPORT_OFFSET_X * scale + ((scale > 1) ? 1 : 0));
			final float y = event.getY() + VIEWPORT_OFFSET_Y * scale;
			final int[] squares = getIntersectedSquares(x, y);
			// A touch outside the board returns false, so the event is not consumed.
			if (squares != null) {
				if (boardClickListener != null) boardClickListener.boardClicked(squares);
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The listener's return value tells the framework whether the key was consumed.
		return boardClickListener.boardMoved(keyCode);
	}

	/**
	 * Bottom-left, bottom-right, top-left, top-right
	 * @param squareId Square0=a1
	 */
	private float[] getCoordinatesForSquare(final int squareId) {
		// Returns eight floats, an (x, y) pair for each corner in view pixels. Squares are 71.25
		// units wide, so eight of them span -285..285. For square 9 (x = 1, y = 1), the left edge
		// is at -213.75, the right edge at -142.5, and y runs from 142.5 to 213.75, all at
		// altitude 8.
		int x = squareId % 8;
		int y = squareId / 8;
		final float squareSize = 71.25f;
		final float[] squareFL = {x*squareSize - 285, y*(-squareSize)+285 - squareSize, 8, 1};
		final float[] squareFR = {x*squareSize - 285 + squareSize, y*(-squareSize)+285 - squareSize, 8, 1};
		final float[] squareBL = {x*squareSize - 285, y*(-squareSize)+285, 8, 1};
		final float[] squareBR = {x*squareSize - 285 + squareSize, y*(-squareSize)+285, 8, 1};

		// First multiple modelView with projection matrix and then multiply with the local positions
		final float[] modelToPerspectiveM = new float[16];
		// The product is perspective times modelview, so the modelview transform is applied to the
		// corners first.
		Matrix.multiplyMM(modelToPerspectiveM, 0, perspectiveM, 0, modelViewM, 0);
		
		final float[] squareTransformed = new float[16];
		Matrix.multiplyMV(squareTransformed, 0, modelToPerspectiveM, 0, squareFL, 0);
		Matrix.multiplyMV(squareTransformed, 4, modelToPerspectiveM, 0, squareFR, 0);
		Matrix.multiplyMV(squareTransformed, 8, modelToPerspectiveM, 0, squareBL, 0);
		Matrix.multiplyMV(squareTransformed, 12, modelToPerspectiveM, 0, squareBR, 0);
		// Set w to 1.0
		int i, j;
        for (i = 0; i < 4; i++) {
            for (j = 0; j < 4; j++) {
            	// j runs up to 3, so w is divided by itself last; x, y and z are therefore divided
            	// by the original w.
            	squareTransformed[i*4 + j] = squareTransformed[i*4 + j] / squareTransformed[i*4 + 3];
            }
        }
		
		// Calculate viewport matrix
		final float[] viewportM = new float[16];
		Matrix.setIdentityM(viewportM, 0);
		// Scaling followed by a (1, 1) translation maps a normalized x in -1..1 to (x + 1) * width
		// * scale / 2; for example 0 becomes 240 * scale.
		Matrix.scaleM(viewportM, 0, VIEWPORT_WIDTH * scale/2, VIEWPORT_HEIGHT * scale/2, 1);
		Matrix.translateM(viewportM, 0, 1f, 1f, 0);
		
		// Now multiply with viewport matrix
		final float[] resultV = new float[16];
		for (i = 0; i < 4; ++i) {
			Matrix.multiplyMV(resultV, i*4, viewportM, 0, squareTransformed, i*4);
		}
		
		// Finally, convert viewport coordinates to device coordinates
		// One extra pixel is added when scale > 1
		final float[] result = new float[8];
		for (i = 0; i < 4; ++i) {
			// Subtracts the same offset that onTouchEvent adds, moving from viewport coordinates
			// back to view coordinates.
			result[i*2] = resultV[i*4] - (VIEWPORT_OFFSET_X * scale + ((scale > 1) ? 1 : 0));
			// Flips y, because viewport y grows upward and canvas y grows downward.
			result[i*2+1] = VIEWPORT_HEIGHT*scale - resultV[i*4+1] - VIEWPORT_OFFSET_Y*scale;
		}
		return result;
	}
	
	private int[] getIntersectedSquares(float x, float y) {
		// Ray casting
		// Convert display coordinates to normalized DC
		final float ndx = (x / (VIEWPORT_WIDTH/2 * scale)) - 1.0f;
		final float ndy = (-(y - VIEWPORT_HEIGHT * scale))/(VIEWPORT_HEIGHT/2 * scale) - 1.0f;
		// The ray starts at z = -1 and points straight along +z, because the board corners below
		// are already in normalized coordinates.
		final Vector3D p = new Vector3D(ndx, ndy, -1);
		final Vector3D d = new Vector3D(0, 0, 1);
		
		float[] result = null;
		// Test first triangle
		result = rayTriIntersect(p, d, backLeft, backRight, frontLeft);
		float u, v, w;
		if (result != null) {
			u = result[0];
			v = result[1];
			w = 1 - u - v;
			final Vector3D v0w = new Vector3D(-0.0008082898f, 0, 0);
			final Vector3D v1w = new Vector3D(-0.0008082898f, -0.0008082898f, 0);
			final Vector3D v2w = new Vector3D(-0.0011084729f, 0, -0.0011084729f);
			// Screen-space barycentrics are not linear on the board under perspective. The
			// per-vertex vectors are blended with them, and dividing by the first component turns
			// the other two into board fractions along the triangle's edges.
			Vector3D r = v1w.multiply(u).add(v2w.multiply(v)).add(v0w.multiply(w));
			r = r.multiply(1/r.getX());
			u = r.getY();
			v = r.getZ();
		} else {
		
			// Test the other triangle
			result = rayTriIntersect(p, d, frontRight, frontLeft, backRight);
			if (result != null) {
				u = result[0];
				v = result[1];
				w = 1 - u - v;
				final Vector3D v0w = new Vector3D(-0.0011084729f, 0, 0);
				final Vector3D v1w = new Vector3D(-0.0011084729f, -0.0011084729f, 0);
				final Vector3D v2w = new Vector3D(-0.0008082898f, 0, -0.0008082898f);
				Vector3D r = v1w.multiply(u).add(v2w.multiply(v)).add(v0w.multiply(w));
				r = r.multiply(1/r.getX());
				// The second triangle is anchored at the front-right corner, so both values are
				// taken from 1 to express them on the same axes as the first triangle.
				u = 1 - r.getY();
				v = 1 - r.getZ();
			} else {
				return null; // no intersection
			}
		}
		
		// Convert to board coordinates
		u *= 8;
		v *= 8;
		
		final int[] square = nearestSquares(u, v);
		
		return square;
	}
	
	/**
	 * Collects the centres of up to nine squares in the 3x3 block around (u, v) that lie on the
	 * board. They are held in a TreeSet, so the returned order is SquareDistance's natural
	 * ordering, and entries that compare equal appear only once.
	 */
	private int[] nearestSquares(final float u, final float v) {
		// Looks in the 3x3 area of squares around in board coordinates
		final Set<SquareDistance> sdSet = new TreeSet<SquareDistance>();
		int x, y;
		for (y = 0; y < 3; ++y) {
			for (x = 0; x < 3; ++x) {
				// Gives the centres of the neighbouring columns; for u = 3.3 and x = 0, 1, 2 these
				// are 2.5, 3.5 and 4.5.
				final float u1 = (float) Math.floor(u - (1 - x)) + 0.5f;
				final float v1 = (float) Math.floor(v - (1 - y)) + 0.5f;
				// Centres lie at k + 0.5, so these bounds keep 0.5..7.5, which are the on-board
				// columns and rows only.
				if (u1 > 0 && v1 > 0 && u1 < 8 && v1 < 8) {
					// The cast applies to v1 before the multiplication, so a centre at v1 = 3.5
					// and u1 = 2.5 gives 3 * 8 + 2 = 26.
					int square = (int) v1*8 + (int)u1;
					if (userColor == false) {
						square = 63 - square;
					}
					float distance = (float) Math.sqrt(Math.pow(u - u1, 2) + Math.pow(v - v1, 2));
					SquareDistance sd = new SquareDistance(square, distance);
					sdSet.add(sd);
				}
			}
		}
		// Now convert to array
		final int[] result = new int[sdSet.size()];
		int i = 0;
		for (final SquareDistance sd : sdSet) {
			result[i++] = sd.getSquare();
		}
		return result;
	}
	
	/**
	 * Ray/triangle intersection.
	 * @return {u, v, t} or null if the ray misses the triangle
	 */
	private float[] rayTriIntersect(final Vector3D rayOrigin, final Vector3D rayDir, final Vector3D v0, final Vector3D v1, final Vector3D v2) {
		final float epsilon = 0.000001f;
		// Find vectors for two edges sharing vert0
		final Vector3D edge1 = Vector3D.subtract(v1, v0);
		final Vector3D edge2 = Vector3D.subtract(v2, v0);
		// Begin calculating determinant - also used to calculate U parameter
		final Vector3D pVec = Vector3D.cross(rayDir, edge2);
		// If determinant is near zero, ray lies in plane of triangle
		final float determinant = edge1.dot(pVec);
		
		// A determinant near zero means the ray is parallel to the triangle's plane.
		if (determinant > -epsilon && determinant < epsilon) {
			return null;// no intersection
		}
		
		final float invDet = 1/determinant;
		
		// Calculate distance from vert0 to ray origin
		final Vector3D sVec = Vector3D.subtract(rayOrigin, v0);
		
		// Calculate U parameter and test bound
		final float u = invDet * sVec.dot(pVec);
		// The intersection lies outside of the triangle
		if (u < 0 || u > 1) {
			return null;// no intersection
		}
		
		// Prepare to test V parameter
		final Vector3D qVec = Vector3D.cross(sVec, edge1);
		
		// Calculate V parameter and test bound
		final float v = invDet * rayDir.dot(qVec);
		
		// The intersection lies outside of the triangle
		if (v < 0 || u + v > 1) {
			return null;// no intersection
		}
		
		// Calculate t, ray intersects triangle
		final float t = invDet * edge2.dot(qVec);
		
		return new float[] { u, v, t };
	}

	
	/**
	 * These values are in density-independent units and are multiplied by the display density
	 * wherever they are used.
	 */
	private static final int VIEWPORT_OFFSET_X = 46;
	private static final int VIEWPORT_WIDTH = 480;
	private static final int VIEWPORT_HEIGHT = 320;
	private static final int VIEWPORT_OFFSET_Y = -2;
	
	/**
	 * Vertical shift of the board bitmap, also included in the measured height.
	 */
	private static final int OFFSET_Y = 46;
	// Model view matrix
	private final static float[] modelViewM = {
	 1.000000f, 0.000000f, 0.000000f, 0.000000f,
	 0.000000f, 0.809017f,-0.58778524f, 0.000000f,
	 0.000000f, 0.58778524f, 0.809017f, 0.000000f,
	-7.558000f,7.219875f,-1076.1328f,1.000000f  
	};

	// Projection matrix
	private final static float[] perspectiveM = {
	-2.41421f,0.000000f, 0.000000f, 0.000000f,
	0.000000f,-3.61814f, 0.000000f, 0.000000f,
	0.000000f,0.000000f,  4.000000f, 1.000000f,
	0.000000f,0.000000f,  4500.000000f,0.0f
	};

	private final static float frontLeftW = -902.142f;
	private final static float frontRightW = -902.142f;
	private final static float backLeftW = -1237.18f;
	private final static float backRightW = -1237.18f;
	
	// z is altitude
	private final static float[] frontLeftV = {-285f, -285f, 8, 1};
	private final static float[] frontRightV = {285f, -285f, 8, 1};
	private final static float[] backLeftV = {-285f, 285f, 8, 1};
    private final static float[] backRightV = {285f, 285f, 8, 1};
    
    /**
     * Board corners already projected to normalized coordinates; only the ray test uses them.
     */
    private final static Vector3D frontLeft = new Vector3D(-0.782911f, -0.876912f, -0.988128f);
    private final static Vector3D frontRight = new Vector3D(0.742460f, -0.876912f, -0.988128f);
    private final static Vector3D backLeft = new Vector3D(-0.570893f, 0.709169f, 0.362696f);
    private final static Vector3D backRight = new Vector3D(0.541396f, 0.709169f, 0.362696f);

}
