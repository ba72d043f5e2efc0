/*
 * Shows a row of level slots on its background bitmap and blacks out every slot above the current
 * level, up to PlayLevel.size(). A touch-down opens SettingsActivity. Box geometry is fixed in
 * pixels and is picked once in the constructor from screen density.
 */
package com.vallazo.chessbuddy.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.vallazo.chessbuddy.ai.PlayLevel;

public class LevelView extends View {

	
	private int padding;
	private int offsetX;
	private int offsetY;
	private int boxWidth;
	private int boxHeight;
	
	private int level = 0;
	
	public LevelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		float density = context.getResources().getDisplayMetrics().density;
		// Densities above 1.1 get the larger layout; all others get the smaller one.
		if (density > 1.1) {
			offsetX = 8;
			offsetY = 28;
			padding = 8;
			boxWidth = 25;
			boxHeight = 13;
		} else {
			offsetX = 5;
			offsetY = 18;
			padding = 5;
			boxWidth = 17;
			boxHeight = 9;
		}
	}

	public LevelView(Context context) {
		this(context, null);
	}
	
	public void setLevel(int level) {
		this.level = level;
		postInvalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Only ACTION_DOWN is consumed, and returning true there lets the view receive the rest of
		// the gesture.
		boolean result = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			Context context = getContext();
			context.startActivity(new Intent(context, SettingsActivity.class));
			result = true;
		}
		
		return result;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int w = ((BitmapDrawable)getBackground()).getBitmap().getWidth();
		int h = ((BitmapDrawable)getBackground()).getBitmap().getHeight();
		
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
			
		Paint p = new Paint();
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.BLACK);
				
		// Slot i starts at offsetX + (padding + boxWidth) * i; at level 2 on the larger layout,
		// slot 3 spans x 107 to 132 and y 28 to 41.
		for (int i = level + 1; i < PlayLevel.size(); i++) {
			int left = offsetX + (padding + boxWidth) * i;
			int top = offsetY;
			int right = left + boxWidth;
			int bottom = top + boxHeight;
			Rect rect = new Rect(left, top, right, bottom);
			canvas.drawRect(rect, p);
		}
	}
}
