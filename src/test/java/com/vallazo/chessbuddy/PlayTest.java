/*
 * Runs the app under Robolectric on a fixed landscape screen and plays it through BoardDriver.
 * Taps and keys go in, and the tests read back GameControl's highlights, the board view's pixels,
 * the clocks, dialogs, sounds and vibration. Board squares run from 0 for a8 to 63 for h1, as in
 * START, and the helpers below build expected positions in that order. Each test ends in reset(),
 * because the game lives in process-wide instances that would otherwise carry over.
 */
package com.vallazo.chessbuddy;

import static com.vallazo.chessbuddy.BoardDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Vibrator;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallazo.chessbuddy.ai.PlayLevel;
import com.vallazo.chessbuddy.ai.Search;
import com.vallazo.chessbuddy.ui.BoardActivity;
import com.vallazo.chessbuddy.ui.ClockView;
import com.vallazo.chessbuddy.ui.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/** One test a job of the game, each driven as the user does it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = SCREEN)
public class PlayTest {

	/**
	 * Highlight colours as getHighlightColor returns them, RGB without alpha; 0 means the square
	 * is not marked.
	 */
	private static final int SELECTED = 0x2244CC;
	private static final int TARGET = 0x00EE99;
	private static final int CAPTURE = 0xCC0000;
	private static final int CURSOR = 0xFF00FF;

	@After
	public void tearDown() throws Exception {
		// Waits out any search still running, then clears GameControl and the recorded sound
		// players, so no test sees another's game.
		reset();
	}

	private static GameControl game() {
		return GameControl.getInstance();
	}

	private static String board(String board) {
		// Drops the row separators, leaving one letter per square in the same 0 to 63 order that
		// shown() returns.
		return board.replace(" ", "");
	}

	/** The start position after the moves, each given as from and to square. */
	private static String after(int... moves) {
		// Lifts a piece and drops it on its target, overwriting whatever stood there; for example
		// after(52, 36) moves the pawn from e2 to e4.
		char[] board = board(START).toCharArray();
		for (int i = 0; i < moves.length; i += 2) {
			board[moves[i + 1]] = board[moves[i]];
			board[moves[i]] = '.';
		}
		return new String(board);
	}

	private static String reversed(String board) {
		// With the user on black the view is turned, so screen square s shows board square 63 - s;
		// reversing the string maps it back.
		return new StringBuilder(board).reverse().toString();
	}

	private static AlertDialog dialog() {
		// Runs the main looper first, so a dialog posted to it is showing before it is fetched.
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	private static long vibrated() {
		// Reads the duration the shadow vibrator recorded; the tests expect 0 when vibration is
		// off.
		return shadowOf((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	private static void setting(String key, String value) {
		// commit() writes before it returns, so the following assertions see the new value.
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(key, value).commit();
	}

	private static void setting(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(key, value).commit();
	}

	private static boolean undoEnabled(BoardActivity board) {
		// Builds a fresh menu and runs create and then prepare, as the framework does before
		// showing it, so the enabled flag reflects the game at this moment.
		Menu menu = new RoboMenu(board);
		board.onCreateOptionsMenu(menu);
		board.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.item_undo).isEnabled();
	}

	@Test
	public void tapToMoveAndTheComputerReplies() throws Exception {
		BoardActivity board = launch();
		tap(board, 44);	// an empty square
		tap(board, 12);	// a black pawn
		// Neither tap selects anything, so no square is marked.
		for (int s = 0; s < 64; s++) {
			assertEquals(0, game().getHighlightColor(s));
		}
		tap(board, 52);
		assertEquals(SELECTED, game().getHighlightColor(52));
		assertEquals(TARGET, game().getHighlightColor(44));
		assertEquals(TARGET, game().getHighlightColor(36));
		// A selection vibrates for 35 ms; the computer's reply below vibrates for 50 ms.
		assertEquals(35, vibrated());
		int white = board.getClock1View().getTime();
		tap(board, 36);
		// The search starts as soon as the move is made, before awaitReply waits it out.
		assertTrue(game().isComputerThinking());
		awaitReply();
		// showing both moves takes about two seconds
		assertTrue("white's clock stood while black moved", board.getClock1View().getTime() - white <= 1);
		white = board.getClock1View().getTime();
		// a book reply to e2-e4
		String shown = shown(board);
		// The accepted replies are e7-e5, c7-c5 and e7-e6, each given as from and to square.
		int[][] replies = { { 12, 28 }, { 10, 26 }, { 12, 20 } };
		boolean replied = false;
		for (int[] reply : replies) {
			if (shown.equals(after(52, 36, reply[0], reply[1]))) {
				replied = true;
				// Both ends of the computer's move are marked with the selection colour.
				assertEquals(SELECTED, game().getHighlightColor(reply[0]));
				assertEquals(SELECTED, game().getHighlightColor(reply[1]));
			}
		}
		assertTrue(shown, replied);
		assertEquals(1, playing(R.raw.move));
		assertEquals(50, vibrated());
		int black = board.getClock2View().getTime();
		// After the reply only white's clock runs: it rises past the value read above while
		// black's stands.
		Thread.sleep(1100);
		assertTrue(board.getClock1View().getTime() > white);
		assertEquals(black, board.getClock2View().getTime());
	}

	@Test
	public void dPadMovesTheCursorAndCentreSelectsAndMoves() throws Exception {
		BoardActivity board = launch();
		// The cursor starts on 35 (d4) for white, so one step right lands on 36 (e4), and two
		// steps down then reach e2 at 52.
		key(board, KeyEvent.KEYCODE_DPAD_RIGHT);
		Thread.sleep(600);	// the cursor shows on its next blink
		assertEquals(CURSOR, game().getHighlightColor(36));
		key(board, KeyEvent.KEYCODE_DPAD_DOWN);
		key(board, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(0, game().getHighlightColor(36));
		assertEquals(CURSOR, game().getHighlightColor(52));
		// Centre on the e2 pawn selects it; the next up moves only the cursor and leaves 52
		// selected, and a second centre on 36 plays e2-e4.
		key(board, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(TARGET, game().getHighlightColor(44));
		key(board, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(SELECTED, game().getHighlightColor(52));
		key(board, KeyEvent.KEYCODE_DPAD_UP);
		key(board, KeyEvent.KEYCODE_DPAD_CENTER);
		awaitReply();
		assertEquals('P', shown(board).charAt(36));
		assertEquals('.', shown(board).charAt(52));
	}

	@Test
	public void anIllegalMoveIsRefusedWithAMessageAndASound() throws Exception {
		BoardActivity board = launch();
		tap(board, 52);
		tap(board, 28);	// e2-e5
		AlertDialog dialog = dialog();
		// An illegal target opens a dialog and plays the error sound, but starts no search and
		// leaves the board as it was.
		assertEquals(context().getString(R.string.gamecontrol_illegal), title(dialog));
		assertEquals(context().getString(R.string.gamecontrol_illegal2), shadowOf(dialog).getMessage().toString());
		assertEquals(1, playing(R.raw.error));
		assertFalse(game().isComputerThinking());
		assertEquals(board(START), shown(board));
		// a sound player that fails to prepare for the next sound is released
		ShadowMediaPlayer failed = players.stream().filter(p -> p.getSourceResId() == R.raw.error).findFirst().get();
		// EMULATE makes the shadow handle calls that are invalid in the ERROR state as a device
		// would, instead of ignoring them.
		failed.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		failed.setState(ShadowMediaPlayer.State.ERROR);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tap(board, 52);
		tap(board, 28);
		// END is the state a released player ends in.
		assertEquals(ShadowMediaPlayer.State.END, failed.getState());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Once the dialog is closed, a legal move is still played.
		move(board, 52, 36);
		assertEquals('P', shown(board).charAt(36));
	}

	@Test
	public void aPawnOnTheLastRankBecomesTheChosenPiece() throws Exception {
		// White pawn on b7 (9), black king on h7 (15), white king on a1 (56); b7-b8 is the
		// promotion.
		saveGame(0, 0, "........ .P.....k ........ ........ ........ ........ ........ K.......", true);
		BoardActivity board = launch();
		tap(board, 9);
		tap(board, 1);
		AlertDialog dialog = dialog();
		assertEquals(context().getString(R.string.promotion_title), title(dialog));
		// The choices are listed strongest first, so item 3 below is the knight.
		assertEquals("[Queen, Rook, Bishop, Knight]", List.of(shadowOf(dialog).getItems()).toString());
		// Back does not dismiss the choice; the move waits until a piece is picked.
		dialog.onBackPressed();
		assertTrue("the choice is still pending", dialog.isShowing());
		shadowOf(dialog).clickOnItem(3);
		awaitReply();
		String shown = shown(board);
		assertEquals('N', shown.charAt(1));
		// Square 15, where the black king stood, is empty once the computer has moved.
		assertEquals("the computer replied", '.', shown.charAt(15));
	}

	@Test
	public void theComputersCheckIsAnnounced() throws Exception {
		// Black rook on d8 (3) and king on h8 (7); white pawn on a2 (48), queen on d1 (59) and
		// king on g1 (62).
		saveGame(0, 0, "...r...k ........ ........ ........ ........ ........ P....... ...Q..K.", true);
		BoardActivity board = launch();
		move(board, 48, 40);
		// After a2-a3 the computer takes the queen on d1 with the rook, checking the white king.
		assertEquals('r', shown(board).charAt(59));
		assertEquals(context().getString(R.string.gamecontrol_check), title(dialog()));
		// The check is announced with the error sound.
		assertEquals(1, playing(R.raw.error));
		// The user can still answer by selecting the king on g1.
		tap(board, 62);
		assertEquals(SELECTED, game().getHighlightColor(62));
	}

	@Test
	public void winLossStalemateAndRepetitionEndTheGame() throws Exception {
		// Each ending gives a position with white, the user, to move, the title the game must end
		// with, and the user's moves as from and to pairs: a1-a8 mates on the back rank, b3-b4
		// lets the black rook mate on a1, and Qg1-g6 stalemates the king on h8.
		Object[][] endings = {
				{ "......k. .....ppp ........ ........ ........ ........ ........ R.....K.", R.string.gamecontrol_win,
						new int[] { 56, 0 } },
				{ "r......k ........ ........ ........ ........ .P...... .....PPP ......K.", R.string.gamecontrol_lose,
						new int[] { 41, 33 } },
				{ ".......k .....K.. ........ ........ ........ ........ ........ ......Q.",
						R.string.gamecontrol_stalemate, new int[] { 62, 22 } },
				// the black king can only go between h8 and g8
				{ ".......k R....... ........ ........ .B...... ........ ..K..... ........", R.string.gamecontrol_rep,
						new int[] { 50, 51, 51, 50, 50, 51, 51, 50, 50, 51 } } };
		for (Object[] ending : endings) {
			saveGame(0, 0, (String) ending[0], true);
			BoardActivity board = launch();
			int[] moves = (int[]) ending[2];
			for (int i = 0; i < moves.length; i += 2) {
				move(board, moves[i], moves[i + 1]);
			}
			assertEquals(context().getString((Integer) ending[1]), title(dialog()));
			assertEquals(1, playing(R.raw.endgame));
			// A finished game deletes the save file in slot 0.
			assertFalse(new File(context().getFilesDir(), "game-0").exists());
			// The user's piece on the last target square can no longer be selected.
			int own = moves[moves.length - 1];
			tap(board, own);
			assertEquals("no more moves", 0, game().getHighlightColor(own));
			// Each ending launches its own activity, so the singletons are cleared before the next
			// one.
			reset();
		}
	}

	@Test
	public void newGameStopsTheGameAndStartsAfresh() throws Exception {
		// Clocks at 75 and 130 s, with only kings and rooks on the back ranks, so a new game must
		// visibly restore the pieces and zero both clocks.
		saveGame(75, 130, "r...k..r pppppppp ........ ........ ........ ........ PPPPPPPP R...K..R", true);
		BoardActivity board = launch();
		assertEquals(130, board.getClock2View().getTime());
		tap(board, 52);
		tap(board, 36);
		assertTrue(game().isComputerThinking());
		// New game ends the running search before it returns, as the next line checks.
		shadowOf(board).clickMenuItem(R.id.item_newgame);
		assertFalse(game().isComputerThinking());
		assertEquals(board(START), shown(board));
		assertEquals(0, board.getClock1View().getTime());
		assertEquals(0, board.getClock2View().getTime());
		// The fresh game accepts d2-d4, and the computer answers it.
		move(board, 51, 35);
		assertEquals('P', shown(board).charAt(35));
	}

	@Test
	public void undoTakesBackTheMoveAndTheReplyOnce() throws Exception {
		BoardActivity board = launch();
		assertFalse(undoEnabled(board));
		tap(board, 52);
		tap(board, 36);
		// Undo stays off while the computer is still thinking.
		assertFalse(undoEnabled(board));
		awaitReply();
		assertTrue(undoEnabled(board));
		// One undo takes back both e2-e4 and the reply, restoring the start, and a second undo is
		// not offered.
		shadowOf(board).clickMenuItem(R.id.item_undo);
		assertEquals(board(START), shown(board));
		assertFalse(undoEnabled(board));
		move(board, 51, 35);
		// A new move with its reply makes undo available again.
		assertTrue(undoEnabled(board));
	}

	@Test
	public void settingsOpenFromTheMenuAndTheLevelView() throws Exception {
		BoardActivity board = launch();
		// Launching also starts the splash activity; taking that intent first leaves the settings
		// intents next.
		shadowOf(board).getNextStartedActivity();	// the splash
		shadowOf(board).clickMenuItem(R.id.item_settings);
		Intent fromMenu = shadowOf(board).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), fromMenu.getComponent().getClassName());
		// A tap on the level view opens the same settings activity.
		board.getLevelView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 20, 0));
		Intent fromLevel = shadowOf(board).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), fromLevel.getComponent().getClassName());
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, fromLevel).setup().get();
		// Every key that the other tests set must exist on the settings screen.
		for (String key : new String[] { "level", "playcolor", "movehighlight", "sound", "vibration" }) {
			assertNotNull(key, settings.findPreference(key));
		}
	}

	@Test
	public void aNewLevelReachesTheSearchAndTheLevelView() throws Exception {
		BoardActivity board = launch();
		// Level 3 from the preferences maps to PlayLevel.HARD in the game's search.
		setting("level", "3");
		Search search = ReflectionHelpers.getField(game(), "search");
		assertSame(PlayLevel.HARD, search.getLevel());
		Bitmap level = draw(board.getLevelView());
		// The probes sit in cells 22 pixels apart starting at x = 5: x = 79 (5 + 3 * 22 + 8) is
		// drawn, while x = 101 (5 + 4 * 22 + 8) is left black.
		assertNotEquals(Color.BLACK, level.getPixel(5 + 3 * 22 + 8, 22));
		assertEquals(Color.BLACK, level.getPixel(5 + 4 * 22 + 8, 22));
	}

	@Test
	public void choosingBlackBeforeTheFirstMoveTurnsTheBoardAndTheComputerOpens() throws Exception {
		BoardActivity board = launch();
		// Switching to black before any move turns the board and lets the computer make white's
		// first move.
		setting("playcolor", "1");
		awaitReply();
		String position = reversed(shown(board));
		// The accepted openings are e2-e4, d2-d4, c2-c4 and Ng1-f3.
		int[][] openings = { { 52, 36 }, { 51, 35 }, { 50, 34 }, { 62, 45 } };
		boolean opened = false;
		for (int[] opening : openings) {
			opened |= position.equals(after(opening[0], opening[1]));
		}
		assertTrue(position, opened);
		tap(board, 63 - 11);	// the user's pawn on d7
		// Highlights use board squares, so the tap on screen square 52 marks square 11.
		assertEquals(SELECTED, game().getHighlightColor(11));
	}

	@Test
	public void highlightSoundAndVibrationCanBeSwitchedOff() throws Exception {
		// The white pawn on e4 (36) can go to e5 (28) or take the black pawn on d5 (27); the kings
		// stand on e8 and e1.
		saveGame(0, 0, "....k... ........ ........ ...p.... ....P... ........ ........ ....K...", true);
		BoardActivity board = launch();
		setting("sound", false);
		setting("vibration", false);
		tap(board, 36);
		// With highlighting on, the selected pawn shows its quiet target and its capture in
		// different colours.
		assertEquals(TARGET, game().getHighlightColor(28));
		assertEquals(CAPTURE, game().getHighlightColor(27));
		// Turning the setting off clears the marks at once; later selections mark only the piece
		// itself.
		setting("movehighlight", false);
		assertEquals(0, game().getHighlightColor(28));
		tap(board, 36);
		assertEquals(SELECTED, game().getHighlightColor(36));
		assertEquals(0, game().getHighlightColor(28));
		assertEquals(0, game().getHighlightColor(27));
		tap(board, 27);
		awaitReply();
		assertEquals('P', shown(board).charAt(27));
		// With sound and vibration off, no player was started and nothing vibrated during the
		// whole exchange.
		assertTrue(players.stream().noneMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED));
		assertEquals(0, vibrated());
	}

	@Test
	public void aboutShowsTheLogoAndTheText() throws Exception {
		BoardActivity board = launch();
		shadowOf(board).clickMenuItem(R.id.item_about);
		idle();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		ImageView image = about.findViewById(R.id.about_image);
		Bitmap logo = BitmapFactory.decodeResource(context().getResources(), R.drawable.cb_logo);
		// Matching widths show that the image view holds the logo resource.
		assertEquals(logo.getWidth(), image.getDrawable().getIntrinsicWidth());
		assertEquals(context().getString(R.string.about_text),
				((TextView) about.findViewById(R.id.about_text)).getText().toString());
	}

	@Test
	public void exitClearsTheGameAndTheNextStartResumesIt() throws Exception {
		BoardActivity board = launch();
		move(board, 52, 36);
		String shown = shown(board);
		GameControl before = game();
		// Exit finishes the activity and replaces the GameControl instance with one that is not
		// yet initialized.
		shadowOf(board).clickMenuItem(R.id.item_exit);
		assertTrue(board.isFinishing());
		assertNotSame(before, game());
		assertFalse(game().isInitialized());
		// The next launch resumes the position saved after the reply, and white is to move again,
		// so g1 can be selected.
		BoardActivity again = launch();
		assertEquals(shown, shown(again));
		tap(again, 62);
		assertEquals(SELECTED, game().getHighlightColor(62));
	}

	@Test
	public void eachReplyIsSavedAndANewStartResumesIt() throws Exception {
		// the user plays black after 1.e4, with the clocks at 75 and 130 seconds
		saveGame(75, 130, "rnbqkbnr pppppppp ........ ........ ....P... ........ PPPP.PPP RNBQKBNR", false);
		BoardActivity board = launch();
		// The user plays black, so the shown board is turned; reversed, it is the start after
		// e2-e4.
		assertEquals(after(52, 36), reversed(shown(board)));
		assertEquals(75, board.getClock1View().getTime());
		assertEquals(130, board.getClock2View().getTime());
		move(board, 63 - 12, 63 - 28);	// e7-e5
		// The game is saved once the computer has replied.
		assertTrue(new File(context().getFilesDir(), "game-0").exists());
		String shown = shown(board);
		int white = board.getClock1View().getTime();
		int black = board.getClock2View().getTime();
		// Dropping the instance makes the next launch load everything from the saved file.
		GameControl.clearInstance();
		BoardActivity again = launch();
		assertEquals(shown, shown(again));
		assertEquals(white, again.getClock1View().getTime());
		// Black's clock runs while black is to move, so it may gain a second between the two
		// reads.
		assertTrue(Math.abs(black - again.getClock2View().getTime()) <= 1);
		tap(again, 63 - 11);
		assertEquals(SELECTED, game().getHighlightColor(11));
	}

	@Test
	public void clocksShowMinutesAndSecondsAndRunForTheSideToMove() throws Exception {
		// 1 h 12 min 34 s shows as 12:34
		saveGame(125, 4354, board(START), true);
		BoardActivity board = launch();
		// 125 s shows as 02:05.
		assertClockShows("02:05", board.getClock1View());
		assertClockShows("12:34", board.getClock2View());
		// With white to move, only the first clock counts.
		Thread.sleep(1100);
		assertTrue(board.getClock1View().getTime() > 125);
		assertEquals(4354, board.getClock2View().getTime());
		// Pausing the activity stops the running clock and resuming restarts it, while black's
		// clock never moves.
		controller.pause();
		int white = board.getClock1View().getTime();
		Thread.sleep(1100);
		assertEquals(white, board.getClock1View().getTime());
		controller.resume();
		Thread.sleep(1100);
		assertTrue(board.getClock1View().getTime() > white);
		assertEquals(4354, board.getClock2View().getTime());
	}

	/** Reads which cells of the numbers strip the clock draws where, as Robolectric's canvas tells. */
	private static void assertClockShows(String time, ClockView clock) {
		// Each of the five characters must be drawn from the numbers strip: glyph g is cut at x =
		// g * 14 and drawn at x = 8 + i * 14, y = 9. For example, the ':' in 02:05 is glyph 10,
		// cut at 140 and drawn at 36.
		Canvas canvas = new Canvas(Bitmap.createBitmap(clock.getWidth(), clock.getHeight(), Bitmap.Config.ARGB_8888));
		clock.draw(canvas);
		String drawn = shadowOf(canvas).getDescription();
		for (int i = 0; i < 5; i++) {
			int glyph = "0123456789:".indexOf(time.charAt(i));
			assertTrue(drawn, drawn.contains("drawable/numbers at (" + glyph * 14 + ",0) with width 14 and height 22 at ("
					+ (8 + i * 14) + ",9)"));
		}
	}

	@Test
	public void theThinkingTimerPausesAndResumesWithTheActivity() throws Exception {
		// Level 4 and a developed middle game, with PRO set below, keep the search running while
		// the activity is paused.
		setting("level", "4");
		saveGame(0, 0, "r.bqk..r pppp.ppp ..n..n.. ..b.p... ..B.P... ..NP.N.. PPP..PPP R.BQK..R", true);
		BoardActivity board = launch();
		int[] calls = new int[2];
		// A search on the game's own position that counts how often its timer is paused and
		// resumed.
		Search search = new Search(ReflectionHelpers.getField(game(), "position")) {
			@Override
			public synchronized void pauseThinkTimer() {
				calls[0]++;
				super.pauseThinkTimer();
			}

			@Override
			public synchronized void resumeThinkTimer() {
				calls[1]++;
				super.resumeThinkTimer();
			}
		};
		search.setLevel(PlayLevel.PRO);
		// Swapped into GameControl by reflection, so the next move uses it.
		ReflectionHelpers.setField(game(), "search", search);
		tap(board, 48);
		tap(board, 40);
		assertTrue(game().isComputerThinking());
		// One pause and one resume of the activity must each reach the search exactly once.
		controller.pause();
		controller.resume();
		assertEquals(1, calls[0]);
		assertEquals(1, calls[1]);
		// Lets the search finish before tearDown clears the game.
		awaitReply();
	}
}
