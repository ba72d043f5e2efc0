package com.vallazo.chessbuddy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vallazo.chessbuddy.ai.Boards;
import com.vallazo.chessbuddy.ui.BoardActivity;
import com.vallazo.chessbuddy.ui.opengl.SplashActivity;
import com.vallazo.chessbuddy.ui.opengl.SplashRenderer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as a user does under Robolectric: starts it from its launcher intent, taps squares,
 * presses keys, waits for the computer and reads back what the board view shows.
 */
public final class BoardDriver {

	/** A landscape screen on which the board fits below the action bar. */
	public static final String SCREEN = "w480dp-h360dp-land";

	/** The start position, a8 to h1, as FEN letters. */
	public static final String START = "rnbqkbnr pppppppp ........ ........ ........ ........ PPPPPPPP RNBQKBNR";

	/** Screen y of the board's row edges, far to near, from BoardView's projection at density 1. */
	private static final float[] ROW_Y = { 48.5f, 72.5f, 98.2f, 125.8f, 155.5f, 187.8f, 222.7f, 260.7f, 302.3f };

	/** The piece sheets by piece ordinal, as Boards.LETTERS names them. */
	private static final int[] SHEETS = { R.drawable.pw_pawn, R.drawable.pw_knight, R.drawable.pw_bishop,
			R.drawable.pw_rook, R.drawable.pw_queen, R.drawable.pw_king, R.drawable.pb_pawn, R.drawable.pb_knight,
			R.drawable.pb_bishop, R.drawable.pb_rook, R.drawable.pb_queen, R.drawable.pb_king };

	/** The controller of the activity launch() started last. */
	public static ActivityController<? extends Activity> controller;

	/** The sound players the app has created, in order. */
	public static final List<ShadowMediaPlayer> players = new ArrayList<>();

	private BoardDriver() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the launcher activity that the manifest names, as Android does. */
	public static BoardActivity launch() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		controller = Robolectric.buildActivity(launcher, launch).setup();
		idle();
		return (BoardActivity) controller.get();
	}

	/** Saves slot 0 as the app does: both clock times in seconds, then the position. */
	public static void saveGame(int clock1, int clock2, String board, boolean whiteToMove) throws IOException {
		try (DataOutputStream out = new DataOutputStream(context().openFileOutput("game-0", Context.MODE_PRIVATE))) {
			out.writeInt(clock1);
			out.writeInt(clock2);
			out.write(Boards.bytes(board, whiteToMove, 0, 0, 0L));
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The middle of a screen square in board view pixels. */
	public static float[] center(int screenSquare) {
		int row = screenSquare / 8;
		float y = (ROW_Y[row] + ROW_Y[row + 1]) / 2;
		float t = (y - ROW_Y[0]) / (ROW_Y[8] - ROW_Y[0]);
		float left = 57.0f + (6.1f - 57.0f) * t;
		float right = 323.9f + (372.2f - 323.9f) * t;
		return new float[] { left + (screenSquare % 8 + 0.5f) * (right - left) / 8, y };
	}

	public static void tap(BoardActivity activity, int screenSquare) {
		float[] c = center(screenSquare);
		activity.getBoardView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c[0], c[1], 0));
	}

	/** Taps the piece, then its target, and waits for the computer's reply. */
	public static void move(BoardActivity activity, int from, int to) throws InterruptedException {
		tap(activity, from);
		tap(activity, to);
		awaitReply();
	}

	public static void key(BoardActivity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	/** Waits until the computer has moved, then runs what it posted to the main thread. */
	public static void awaitReply() throws InterruptedException {
		for (int i = 0; i < 1200 && GameControl.getInstance().isComputerThinking(); i++) {
			Thread.sleep(50);
		}
		idle();
	}

	public static Bitmap draw(View view) {
		idle();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** The board as the board view shows it, screen square 0 to 63, as FEN letters and dots. */
	public static String shown(BoardActivity activity) {
		int[] colors = new int[12];
		for (int i = 0; i < 12; i++) {
			Bitmap sheet = BitmapFactory.decodeResource(context().getResources(), SHEETS[i]);
			colors[i] = sheet.getPixel(sheet.getWidth() / 2, sheet.getHeight() / 2);
		}
		Bitmap board = draw(activity.getBoardView());
		StringBuilder shown = new StringBuilder();
		for (int s = 0; s < 64; s++) {
			float[] c = center(s);
			int pixel = board.getPixel((int) c[0], (int) c[1]);
			int piece = -1;
			for (int i = 0; i < 12; i++) {
				if (colors[i] == pixel) {
					piece = i;
				}
			}
			shown.append(piece < 0 ? '.' : Boards.LETTERS.charAt(piece));
		}
		return shown.toString();
	}

	/** How many sound players for the raw resource are playing. */
	public static long playing(int rawId) {
		return players.stream()
				.filter(p -> p.getSourceResId() == rawId && p.getState() == ShadowMediaPlayer.State.STARTED).count();
	}

	/** Builds the splash activity that the board activity started, from its intent. */
	public static SplashActivity startSplash(Activity board) throws Exception {
		Intent started = shadowOf(board).getNextStartedActivity();
		return (SplashActivity) Robolectric.buildActivity(
				Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
	}

	/** The renderer that the splash activity set on its GL surface view. */
	public static SplashRenderer rendererOf(SplashActivity splash) {
		ViewGroup content = splash.findViewById(android.R.id.content);
		return ReflectionHelpers.getField(content.getChildAt(0), "mRenderer");
	}

	/** Lets the computer finish and clears the singletons for the next test. */
	public static void reset() throws InterruptedException {
		awaitReply();
		GameControl.getInstance();
		GameControl.clearInstance();
		players.clear();
	}
}
