/*
 * Lays out its children over a black background, with a back bitmap painted at the origin and a
 * logo bitmap aligned to the top-right corner. Without setWillNotDraw(false) a layout does not
 * call its own onDraw, so these bitmaps would not appear. The constructor that takes an
 * AttributeSet delegates to the one-argument constructor.
 */
package com.vallazo.chessbuddy.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.vallazo.chessbuddy.R;

public class BoardViewGroup extends RelativeLayout {
	
	private final Bitmap back, backLogo;

	public BoardViewGroup(final Context context) {
		super(context);

		setBackgroundColor(getResources().getColor(android.R.color.black));
		// Load the android asset
		BitmapDrawable backDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.back);
		back = backDrawable.getBitmap();
		backDrawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.back_top_logo);
		backLogo = backDrawable.getBitmap();

        setWillNotDraw(false); // Forces call to onDraw()
	}
	
	public BoardViewGroup(final Context context, final AttributeSet attrs) {
		this(context);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		canvas.drawBitmap(back, 0, 0, null);
		// Right-aligns the logo; for example, a 480-pixel-wide group and a 100-pixel logo put it
		// at x = 380.
		canvas.drawBitmap(backLogo, getWidth() - backLogo.getWidth(), 0, null);
	}

}
