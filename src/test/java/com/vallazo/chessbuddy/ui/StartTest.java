/*
 * Launches the board through BoardDriver and checks what the user first sees. That means the
 * starting position, the first clock running, the default level drawn, and the dark shadow over
 * the board, which clears once the splash renderer plays to its end on the recording GL proxy. A
 * second test swaps in a Resources shadow whose opening book stream fails on read, and checks that
 * the game still starts and the computer answers a move. tearDown resets BoardDriver after each
 * test.
 */
package com.vallazo.chessbuddy.ui;

import static com.vallazo.chessbuddy.BoardDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import com.vallazo.chessbuddy.R;
import com.vallazo.chessbuddy.ui.opengl.SplashActivity;
import com.vallazo.chessbuddy.ui.opengl.SplashRenderer;

import gles.StandInGL;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL11;

/**
 * Starts the app as Android does and shows what a user first sees; the splash is played through
 * the GL stand-in. This is the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SCREEN)
public class StartTest {

	/** Hands out an opening book that cannot be read. */
	@Implements(Resources.class)
	public static class UnreadableBook extends ShadowResources {
		@RealObject
		private Resources resources;

		@ForType(Resources.class)
		interface Real {
			@Direct
			InputStream openRawResource(int id);
		}

		@Implementation
		protected InputStream openRawResource(int id) {
			// Only the cb_book resource is replaced, and every other id loads through the real
			// method.
			if (id != R.raw.cb_book) {
				return reflector(Real.class, resources).openRawResource(id);
			}
			return new InputStream() {
				@Override
				public int read() throws IOException {
					throw new IOException("unreadable");
				}
			};
		}
	}

	@After
	public void tearDown() throws Exception {
		reset();
	}

	@Test
	public void launcherShowsTheBoardClocksAndLevelThenPlaysTheSplash() throws Exception {
		BoardActivity board = launch();

		assertEquals(START.replace(" ", ""), shown(board));
		// After a little over a second the first clock must have counted, while the second is
		// still at zero.
		Thread.sleep(1100);
		assertTrue(board.getClock1View().getTime() >= 1);
		assertEquals(0, board.getClock2View().getTime());
		// level 1 by default: box 1 shows, box 2 is filled black
		Bitmap level = draw(board.getLevelView());
		assertNotEquals(Color.BLACK, level.getPixel(5 + 22 + 8, 22));
		assertEquals(Color.BLACK, level.getPixel(5 + 44 + 8, 22));

		View shadow = board.findViewById(R.id.shadowview);
		// Before the splash the shadow is a translucent black, and once the splash has finished
		// its colour must be 0, fully transparent.
		assertEquals(0xCC000000, ((ColorDrawable) shadow.getBackground()).getColor());
		SplashActivity splash = startSplash(board);
		SplashRenderer renderer = rendererOf(splash);
		GL11 gl = new StandInGL().gl();
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, 480, 312);
		// Draws frames 20 ms of main-looper time apart, at most 1000 of them, until the splash
		// finishes.
		for (int frame = 0; frame < 1000 && !splash.isFinishing(); frame++) {
			renderer.onDrawFrame(gl);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(splash.isFinishing());
		assertEquals(0, ((ColorDrawable) shadow.getBackground()).getColor());
	}

	@Test
	@Config(shadows = UnreadableBook.class)
	public void withoutAReadableOpeningBookTheGameStartsAndTheComputerSearches() throws Exception {
		BoardActivity board = launch();
		assertEquals(START.replace(" ", ""), shown(board));
		move(board, 52, 36);
		// The first 16 letters are ranks 8 and 7. If they still match the start, black never
		// replied.
		assertNotEquals("black replied", "rnbqkbnrpppppppp", shown(board).substring(0, 16));
	}
}
