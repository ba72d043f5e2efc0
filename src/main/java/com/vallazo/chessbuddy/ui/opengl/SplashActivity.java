/*
 * Hosts a full-screen translucent GL surface that plays the splash animation, ignores the back key
 * while it runs, and finishes when the renderer calls renderFinished.
 */
package com.vallazo.chessbuddy.ui.opengl;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;

public class SplashActivity extends Activity {
	
	private GLSurfaceView splashView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);

	    splashView = new GLSurfaceView(this);
	    
	    // Eight bits per RGBA channel with no depth or stencil buffer; with the translucent
	    // format, cleared areas stay see-through.
	    splashView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
	    splashView.setRenderer(new SplashRenderer(this));
	    splashView.getHolder().setFormat(PixelFormat.TRANSLUCENT);

	    setContentView(splashView);
	}
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
	 if (keyCode == KeyEvent.KEYCODE_BACK) {
		 	// Make sure user cannot interrupt splash screen.
		    return true;
	 } else {
	     return super.onKeyDown(keyCode, event);		     
	 }
	}

	public void renderFinished() {
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The GL surface must be paused and resumed along with the activity.
		splashView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		splashView.onPause();
	}
}
