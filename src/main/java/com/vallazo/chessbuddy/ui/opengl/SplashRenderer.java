/*
 * Plays a seven-stage splash animation in which two logo textures, drawn on one textured square,
 * flip, pause, turn and finally spin toward the viewer. onSurfaceCreated sets up GL state and
 * uploads both textures, onSurfaceChanged builds the projection, and each onDrawFrame picks the
 * current stage's parameters and hands them to drawStage. Every stage is timed from its own first
 * frame. When a stage runs past its duration the stage counter moves on; after the last stage the
 * renderer fades the GameControl background to zero and tells SplashActivity to finish.
 */
package com.vallazo.chessbuddy.ui.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;

import com.vallazo.chessbuddy.GameControl;
import com.vallazo.chessbuddy.R;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class SplashRenderer implements GLSurfaceView.Renderer {

	private final int textureAmount = 2;
	/**
	 * -1 means the current stage has not drawn yet; drawStage then records the start time.
	 */
	private long startTime;
	private int stage;
	private TexturedSquare texturedSquare;
	private int[] textureID;
	/**
	 * Width-over-height ratio for each texture, used to scale the square so the logo is not
	 * stretched.
	 */
	private float[] textureAspectRatio;
	private SplashActivity context;
	private Interpolator interpolator;
	
	public SplashRenderer(SplashActivity context) {
		super();
		
		stage = 0;
		startTime = -1;
		
		interpolator = new BounceInterpolator();
		this.context = context;
		
		texturedSquare = new TexturedSquare();
				
		textureAspectRatio = new float[textureAmount];
	}

	@Override
	public void onSurfaceCreated(GL10 gl10, EGLConfig config) {
				
		GL11 gl = (GL11) gl10;
                
        // Hint to provide the nicest rendering quality
        gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST);
        gl.glHint(GL11.GL_POLYGON_SMOOTH_HINT, GL11.GL_NICEST);

        // Clear to fully transparent black.
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        // Culling stays off so the square remains visible once it is rotated past 90 degrees and
        // shows its back.
        gl.glDisable(GL11.GL_CULL_FACE);
        gl.glDisable(GL10.GL_DEPTH_TEST);

        gl.glShadeModel(GL10.GL_SMOOTH);

        gl.glEnable(GL11.GL_TEXTURE_2D);
        
	    // generate the texture names
	    textureID = new int[textureAmount];
	    gl.glGenTextures(textureAmount, textureID, 0);

	    loadTexture(0, R.drawable.cb_logo, gl);
	    loadTexture(1, R.drawable.coffeebreak_logo, gl);
	    
	    // These ratios are fixed here rather than read from the bitmaps, so changing a logo image
	    // means changing its value.
	    textureAspectRatio[0] = 1.376f;
	    textureAspectRatio[1] = 0.582f;
	}

	private void loadTexture(int textureIndex, int resourceID, GL11 gl) {
		
		// Bind the texture name for this index
	    gl.glBindTexture(GL11.GL_TEXTURE_2D, textureID[textureIndex]);

	    // create linear filtered texture
	    gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER,GL11.GL_LINEAR);
	    gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER,GL11.GL_LINEAR);

	    // Use Clamp to Edge so that the image does not
	    // wrap around when the image boundary is reached.
	    gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP_TO_EDGE);
	    gl.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP_TO_EDGE);

	    // use replace as the env mode so the texel color is used
	    // instead of being modulated as the base vertex color.
	    gl.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);

	    // Load the image resource into the bound texture.
	    InputStream is = context.getResources().openRawResource(resourceID);
	    Bitmap bitmap;
	    try {
	        bitmap = BitmapFactory.decodeStream(is);

	    } finally {
	        try {
	            is.close();
	        } catch(IOException e) {
	            // Ignorable
	        }
	    }

	    // decodeStream returns null for an undecodable image, which leaves the texture without
	    // data; after upload GL keeps its own copy, so the bitmap can be recycled.
	    if (bitmap != null) {
	        GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bitmap, 0);

	        bitmap.recycle();
	    }
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
        
        gl.glViewport(0, 0, width, height);
        
        // make adjustments for screen ratio
        float ratio = (float) width / height;
        
        float left = -0.315f;
        float right = 0.315f;
        // Width at the near plane is fixed and height follows the screen ratio: a 480 by 800 view
        // has ratio 0.6, so top is 0.525.
        float bottom = -0.315f / ratio;
        float top = 0.315f / ratio;

        float zFar = 15f;
        float zNear = 1f;
        
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glFrustumf(left, right, bottom, top, zNear, zFar);
        
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
                
        // Places the square 8.92 units away, between the near plane at 1 and the far plane at 15.
        gl.glTranslatef(0f, 0f, -8.92f);
        
        
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

    	int textureIndex = 0;
    	
    	int duration;
    	Interpolator ip = null;
    	float moveBuff = 0f, rotateRange = 0f, rotateOffset = 0f, distance = 0f;
    	
    	
    	switch (stage) {
    		case 0:
    			textureIndex = 1;
    			rotateOffset = 180f;
    			rotateRange = 180f;
    			ip = interpolator;
    			duration = 2000;
    			break;
    		case 1:
    			textureIndex = 1;
    			rotateOffset = 0f;
    			rotateRange = 0f;
    			duration = 500;
    			break;
    		case 2:
    			textureIndex = 1;
    			rotateOffset = 0f;
    			rotateRange = 90f;
    			duration = 500;
    			break;
    		case 3:
    			textureIndex = 0;
    			rotateOffset = 90f;
    			rotateRange = 90f;
    			duration = 300;
    			break;
    		case 4:
    			textureIndex = 0;
    			rotateOffset = 180f;
    			rotateRange = 180f;
    			ip = interpolator;
    			duration = 1700;
    			break;
    		case 5:
    			textureIndex = 0;
    			rotateOffset = 0f;
    			rotateRange = 0f;
    			duration = 500;
    			break;
    		case 6:
    			textureIndex = 0;
    			rotateOffset = 0f;
    			rotateRange = 360f;
    			distance = 10f;
    			duration = 1500;
    			break;
    		default:
    			textureIndex = 0;
    			rotateOffset = 0f;
    			rotateRange = 0f;
    			duration = 0;
    			break;
    	}

    	/*
    	 * Stage 0 - CoffeeBreak logo flips 180 with a bounce.
    	 * Stage 1 - CoffeeBreak logo wait 0.5
    	 * Stage 2 - CoffeeBreak logo rotate 90
    	 * Stage 3 - CB logo rotate 90
    	 * Stage 4 - CB logo flips 180 with a bounce.
    	 * Stage 5 - CB logo wait 0.5
    	 * Stage 6 - CB logo spin 360 and move toward the viewer while the background fades.
    	 */    	

    	boolean end = drawStage(gl, textureIndex, rotateOffset, rotateRange, distance, ip, duration, moveBuff);
    	
    	// Resetting startTime makes the next stage time itself from its own first frame.
    	if (end) {
    		if (stage != 6) {
            	startTime = -1;
            	stage++;
    		} else {
    			context.renderFinished();
    			GameControl.getInstance().setBackgroundAlpha(0);
    		}
    	} else {
    		if (stage == 6) {
    	    	// Background alpha falls linearly from 204 to 0 over stage 6; halfway through,
    	    	// normTime 0.5 gives 102.
    	    	float normTime = (SystemClock.uptimeMillis() - startTime) / (float) duration;
    	    	GameControl.getInstance().setBackgroundAlpha((int)(204f - 204f * normTime));
    		}
    	} 
    }
	
	private boolean drawStage(GL10 gl, int textureIndex, float rotateOffset, float rotateRange, float distance, Interpolator ip, int duration, float durationOffset) {
		
		// A new stage starts timing on its first frame
		if (startTime == -1) {
			startTime = SystemClock.uptimeMillis();
		}
    	gl.glActiveTexture(GL11.GL_TEXTURE0);
        gl.glBindTexture(GL11.GL_TEXTURE_2D, textureID[textureIndex]);
        
		float offsetTime = durationOffset * duration;
    	// durationOffset shifts the clock by that fraction of the duration; normTime is 0 on the
    	// first frame and passes 1 once the duration has elapsed.
    	float normTime = (SystemClock.uptimeMillis() + offsetTime - startTime) / duration;
    	boolean end = false;
    	if (normTime > 1f) {
    		end = true;
    	}
		// Translation uses the unclamped time, so in stage 6 the square moves distance * normTime
		// toward the viewer, 5 units at the halfway point.
		gl.glTranslatef(0f, 0f, distance * normTime);

    	if (ip != null) {
    		// Clamping before the interpolator keeps the bounce curve within its 0 to 1 input
    		// range, so the final frame shows the end pose.
    		normTime = ip.getInterpolation(Math.min(normTime, 1f)); 
        } else {
        	normTime = Math.min(normTime, 1f);
        }
		// Stage 0 turns from 180 to 360 degrees about the x axis, so it starts flipped over.
		float rotateValue = rotateOffset + (rotateRange * normTime);
		gl.glRotatef(rotateValue, 1f, 0f, 0f);
        // Wide images shrink in y and tall ones in x: 1.376 gives a y scale of about 0.727, and
        // 0.582 gives an x scale of 0.582.
        if (textureAspectRatio[textureIndex] > 1f) {
        	gl.glScalef(1f, 1f / textureAspectRatio[textureIndex], 1f);
        } else {
        	gl.glScalef(textureAspectRatio[textureIndex], 1f, 1f);
        }
        texturedSquare.draw(gl);
		return end;
		
	}

}
