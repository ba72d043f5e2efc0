/*
 * Renders a time in seconds as two-digit minutes, a colon and two-digit seconds by copying cells
 * from a strip image, and sizes itself to its background bitmap. The strip is loaded once into
 * static fields shared by all instances, then cut into eleven cell bitmaps for each instance.
 * Updates arrive through timeChanged or setTime, which store the value under the instance lock and
 * request a redraw; onDraw reads it back under the same lock.
 */
package com.vallazo.chessbuddy.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.vallazo.chessbuddy.R;
import com.vallazo.chessbuddy.TimeChangedListener;

public class ClockView extends View implements TimeChangedListener {

	/**
	 * Draw offsets are in density-independent units and are multiplied by scale in onDraw.
	 */
	private final static int OFFSET_LEFT = 8;
	private final static int OFFSET_TOP = 9;
	
	private static int numberWidth;
	private static Bitmap numberBitmap;

	/**
	 * Cells 0 to 9 hold the digits and cell 10 holds the colon, each numberWidth wide.
	 */
	private final Bitmap[] digitImages = new Bitmap[11];
	private float scale;
	private int time;

	public ClockView(Context context) {
		this(context, null);
	}

	public ClockView(Context context, AttributeSet attrs) {
		super(context, attrs);

		if (numberBitmap == null) {
			BitmapDrawable numberDrawable = (BitmapDrawable) context
					.getResources().getDrawable(R.drawable.numbers);
			numberBitmap = numberDrawable.getBitmap();
			numberWidth = numberBitmap.getWidth() / 11;
		}
		scale = context.getResources().getDisplayMetrics().density;

		initImages();
	}

	private void initImages() {

		for (int i = 0; i < 11; i++) {
			digitImages[i] = Bitmap.createBitmap(numberBitmap, i * numberWidth,
					0, numberWidth, numberBitmap.getHeight());
		}
	}

	public synchronized int getTime() {
		return time;
	}

	public synchronized void setTime(int time) {
		this.time = time;
		// postInvalidate lets this be called from a thread other than the UI thread.
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = ((BitmapDrawable) getBackground()).getBitmap().getWidth();
		int h = ((BitmapDrawable) getBackground()).getBitmap().getHeight();

		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
	
		int seconds = getTime();
		int hours = seconds / 3600;
		// Whole hours are dropped so minutes stay below 60: 3725 seconds leaves 125, which gives
		// minutes 2, seconds 5 and the string 0205.
		if (hours > 0) {
			seconds = seconds - (hours * 60 * 60);
		}

		int minutes = seconds / 60;
		seconds = (seconds % 60);

		String time;
		if (minutes == 0) {
			time = "00";
		} else if (minutes < 10) {
			time = "0" + minutes;
		} else {
			time = String.valueOf(minutes);
		}

		if (seconds == 0) {
			time += "00";
		} else if (seconds < 10) {
			time += "0" + seconds;
		} else {
			time += seconds;
		}

		for (int i = 0; i < 2; i++) {
			int current = Integer.parseInt(new Character(time.charAt(i))
					.toString());
			canvas.drawBitmap(digitImages[current], scale * OFFSET_LEFT
					+ (numberWidth * i), scale * OFFSET_TOP, null);
		}

		// Colon
		canvas.drawBitmap(digitImages[10], scale * OFFSET_LEFT
				+ (numberWidth * 2), scale * OFFSET_TOP, null);

		for (int i = 2; i < 4; i++) {
			int current = Integer.parseInt(new Character(time.charAt(i))
					.toString());
			canvas.drawBitmap(digitImages[current], scale * OFFSET_LEFT
					+ (numberWidth * (i + 1)), scale * OFFSET_TOP, null);
		}
	}

	@Override
	public void timeChanged(int time) {
		setTime(time);
	}
}
