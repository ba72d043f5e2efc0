/*
 * Drives SplashActivity's renderer frame by frame through the recording GL proxy and the
 * Robolectric main looper. Textures records each bitmap handed to GLUtils.texImage2D, and
 * DURATIONS gives how long the test idles in each of the seven stages. For each stage the test
 * checks the stage counter, the bound texture and the shadow's alpha, and it checks when the
 * activity finishes.
 */
package com.vallazo.chessbuddy.ui.opengl;

import static com.vallazo.chessbuddy.BoardDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLUtils;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.vallazo.chessbuddy.R;
import com.vallazo.chessbuddy.ui.BoardActivity;

import gles.StandInGL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL11;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SCREEN, shadows = SplashTest.Textures.class)
public class SplashTest {

	/** Records the images that reach GL as textures. */
	@Implements(GLUtils.class)
	public static class Textures {
		/**
		 * Static, as texImage2D is static and no shadow instance holds it. It keeps every upload
		 * in order.
		 */
		static final List<String> sizes = new ArrayList<>();

		@Implementation
		protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
			sizes.add(bitmap.getWidth() + "x" + bitmap.getHeight());
		}
	}

	private static final int[] DURATIONS = { 2000, 500, 500, 300, 1700, 500, 1500 };

	@After
	public void tearDown() throws Exception {
		reset();
	}

	private static int alpha(View view) {
		// Takes the top byte of the ARGB colour, and the unsigned shift keeps 0xCC positive.
		return ((ColorDrawable) view.getBackground()).getColor() >>> 24;
	}

	@Test
	public void playsTheSevenStagesThenFinishesAndFadesTheShadow() throws Exception {
		BoardActivity board = launch();
		SplashActivity splash = startSplash(board);
		SplashRenderer renderer = rendererOf(splash);
		StandInGL calls = new StandInGL();
		GL11 gl = calls.gl();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 480, 312);
		// Both bitmaps must have reached GL by the end of surface setup, before any frame is
		// drawn.
		assertEquals(List.of("128x93", "64x110"), Textures.sizes);

		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Pressing and releasing Back must not end the splash.
		assertFalse(splash.isFinishing());

		View shadow = board.findViewById(R.id.shadowview);
		for (int stage = 0; stage < 7; stage++) {
			renderer.onDrawFrame(gl);	// the stage starts
			assertEquals(stage, (int) ReflectionHelpers.getField(renderer, "stage"));
			// coffeebreak_logo (texture 2) turns in stages 0 to 2, cb_logo (texture 1) after
			StandInGL.Call bind = calls.calls.stream().filter(c -> c.name().equals("glBindTexture"))
					.reduce((a, b) -> b).get();
			// StandInGL hands out texture names from 1 upward, so 1 and 2 are the two textures in
			// the order they were generated.
			assertEquals(stage < 3 ? 2 : 1, bind.args()[1]);
			assertEquals(0xCC, alpha(shadow));
			if (stage == 6) {
				// Halfway through the last stage the shadow must be partly faded, and the splash
				// not yet finishing.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATIONS[6] / 2));
				renderer.onDrawFrame(gl);
				assertTrue(alpha(shadow) > 0 && alpha(shadow) < 0xCC);
				assertFalse(splash.isFinishing());
			}
			// Idles one millisecond past the stage's length, so the next frame finds the stage
			// over.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATIONS[stage] + 1));
			renderer.onDrawFrame(gl);	// the stage ends
		}
		assertTrue(splash.isFinishing());
		assertEquals(0, alpha(shadow));
	}
}
