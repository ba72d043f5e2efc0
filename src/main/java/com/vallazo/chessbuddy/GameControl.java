package com.vallazo.chessbuddy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.vallazo.chessbuddy.ai.ChessPiece;
import com.vallazo.chessbuddy.ai.Move;
import com.vallazo.chessbuddy.ai.MovePackage;
import com.vallazo.chessbuddy.ai.PlayLevel;
import com.vallazo.chessbuddy.ai.Position;
import com.vallazo.chessbuddy.ai.Search;
import com.vallazo.chessbuddy.ai.openingbook.OpeningBook;
import com.vallazo.chessbuddy.ui.BoardActivity;
import com.vallazo.chessbuddy.ui.BoardClickedListener;
import com.vallazo.chessbuddy.ui.BoardView;
import com.vallazo.chessbuddy.ui.ClockView;
import com.vallazo.chessbuddy.ui.LevelView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * GameControl is the Chess brain. It acts as the single point of control over all tasks including
 * the board display, user interaction, interaction with the AI (Search class), clock setting, etc.
 *
 */
public final class GameControl implements BoardClickedListener, OnSharedPreferenceChangeListener {
	private static GameControl INSTANCE = null;

	/**
	 * Color used when playing as white.
	 */
	public static final boolean USER_COLOR_WHITE = true;
	
	/**
	 * Color used when playing as black.
	 */
	public static final boolean USER_COLOR_BLACK = false;

	private BoardActivity boardActivity;
	private BoardView boardView;
	private ClockView clock1View;
	private ClockView clock2View;
	private LevelView levelView;
	
	private Vibrator vibrator;
	private Context context;
	
	private SharedPreferences prefs;
	
	private final Position position;
	private final Search search;
	private final Clock clock1;
	private final Clock clock2;
	
	private SoundControl soundControl;
	
	private byte[][] undoStates;	//undo available if non-null
	private volatile boolean gameInProgress;
	private int[] squareHighlights;	//squares are highlighted in different colors
	
	private boolean clock1Running;
	private boolean clock2Running;
	
	private volatile boolean moveHighlight;
	private volatile boolean vibration;
	private volatile boolean playerColor;
	private volatile boolean compThinking;
	private volatile boolean useBook;
	
	private volatile boolean firstUserMoveMade;
	private boolean initialized;
	
	private ChessPiece[] chessPieces;
	
	private Move lastComputerMove;

	private Cursor cursor;

	private OpeningBook book;

	private int fromSquare = -1;
	private int toSquare = -1;
	
	private int prevCursorHighlightColor = 0;
	private int prevCursorLocation = 0;

	
	private GameControl() {		
		position = new Position();
		search = new Search(position);
		
		clock1 = new Clock();
		clock2 = new Clock();
		
		this.initialized = false;
		
		squareHighlights = new int[64];
		chessPieces = position.getPieces();
		
		StateSaver stateSaver = StateSaver.getInstance();
		stateSaver.setGameControl(this);
		stateSaver.setPosition(position);
		
		cursor = new Cursor(this);
		
		undoStates = new byte[2][];
	}

	/**
	 * Single instance constructor.
	 * 
	 * @return the single instance to this class
	 */
	public synchronized static GameControl getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new GameControl();
		}

		return INSTANCE;
	}

	/**
	 * Clears the single instance to the GameControl class. The clocks are paused
	 * and the settings listener is removed.
	 */
	public synchronized static void clearInstance() {
		INSTANCE.onPause();
		INSTANCE.clearListeners();

		INSTANCE = null;
	}
	
	/**
	 * Clears all the listeners in this class (if any).
	 */
	private void clearListeners() {
		if (prefs != null)
			prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Binds this class to the hosting context and activity. May be called again
	 * when the hosting component is recreated.
	 * @param context
	 * @param boardActivity
	 */
	public synchronized void init(Context context, BoardActivity boardActivity) {
		if (context == null)
			throw new IllegalArgumentException("context cannot be null");
		
		if (boardActivity == null)
			throw new IllegalArgumentException("boardActivity cannot be null");
		
		this.context = context;
		this.boardActivity = boardActivity;
		
		// init may run again for a recreated activity. Unregistering first keeps this object from
		// being registered twice.
		clearListeners();	//stop listening to settings changes
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		StateSaver.getInstance().setContext(context);
		
		boardView = boardActivity.getBoardView();
		boardView.setBoardClickedListener(this);
		
		
		// Pushes the current colour, highlights and pieces to the newly bound board view. On a
		// repeated init the existing game is shown as it stands.
		new Thread() {
			public void run() {
				boardView.setUserColor(playerColor);
				boardView.setSquareHighlights(squareHighlights);
				
				boardView.setPieces(chessPieces);
			}
		}.start();
		
		clock1View = boardActivity.getClock1View();
		clock2View = boardActivity.getClock2View();
		
		clock1.setTimeChangedListener(clock1View);
		clock2.setTimeChangedListener(clock2View);
		
		clock1View.setTime(clock1.getTime());
		clock2View.setTime(clock2.getTime());
		
		levelView = boardActivity.getLevelView();
		
		soundControl = new SoundControl(context);
		
		vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		
		// The book and the saved or new game are set up only on the first init. Later calls only
		// reapply settings to the new views.
		if (!initialized) {
			initOnce();
			initialized = true;
		} else {
			updateSettings();
		}
	}
	
	public synchronized boolean isInitialized() {
		return initialized;
	}
	
	private void initOnce() {
		try {
			book = new OpeningBook(context);
		} catch (IOException ioe) {
			System.out.println("Opening book could not be loaded");
		}
		
		gameInProgress = false;
		compThinking = false;
		useBook = false;
		
		updateSettings();
		
		// A saved game in slot 0 is preferred. A new game starts only if none loads.
		if (!isGameInProgress()) {	//try to load previous game
			boolean savedGame = loadSavedGameIfAvailable();
		
			if (!savedGame) {
				startGame();
			}
		}
	}
	
	/**
	 * Tries to load the game saved previously in a file. If unable to load
	 * the saved game then return false otherwise return true.
	 * <p>
	 * If the load succeeds the game is started with the user playing the
	 * color whose move it is.
	 * </p>
	 */
	private boolean loadSavedGameIfAvailable() {
		StateSaver stateSaver = StateSaver.getInstance();
		
		if (stateSaver.exists(0)) {
			try {
				stateSaver.loadGame(0);
				
				startLoadedGame();
				return true;
			} catch (IOException ioe) {
				//delete game so additional attempts for loading will fail
				stateSaver.deleteGame(0);
				System.out.println("Error loading game: " + ioe);
			}
		}
		
		return false;
	}
	
	/**
	 * Method call that should be made when container is resumed. This will start
	 * or resume the clock.
	 */
	public synchronized void onResume() {
		switchClocks(clock1Running, clock2Running);
	}
	
	/**
	 * Method call that should be made when container is paused. This will pause the clocks.
	 */
	public synchronized void onPause() {
		clock1.pauseClock();
		clock2.pauseClock();
	}
	
	/**
	 * Set board overlay alpha between 0 (transparent) and 255 (opaque)
	 */
	public synchronized void setBackgroundAlpha(int alpha) {
		boardActivity.setBackgroundAlpha(alpha);
	}
	
	/**
	 * Starts a new game and sets the appropriate clocks. <code>init</code> must be called
	 * prior to calling this.
	 * @throws IllegalStateException is a game is in progress
	 */
	public synchronized void startGame() throws IllegalStateException {
		if (gameInProgress) {
			throw new IllegalStateException();
		}
		
		position.initializePosition();
		resetClocks();
		
		firstUserMoveMade = false;
		
		// Without a readable book the computer only searches.
		useBook = book != null;
		if (useBook) {
			book.reset();
		}
		
		// Preference value "0" means the user plays white. A new game always starts with white to
		// move.
		playerColor = prefs.getString("playcolor", "0").equals("0");
		initGame(playerColor, USER_COLOR_WHITE);
		
		gameInProgress = true;
	}
	
	/**
	 * Starts a game using the loaded position in the Position class. The user
	 * color is set to the color whose move it is to play. Board is oriented
	 * accordingly.
	 */
	public synchronized void startLoadedGame() {
		if (gameInProgress) {
			throw new IllegalStateException();
		}
		
		// The book cannot follow a loaded position. Marking the first move as made stops a colour
		// preference change from restarting the game.
		useBook = false;	// don't use book if position was loaded
		firstUserMoveMade = true;	// don't allow change of player color
		playerColor = position.getPlayerToMove();
		
		initGame(playerColor, playerColor);
		gameInProgress = true;
	}

	/**
	 * Initializes a new game and starts the clock of the side to move. If the computer
	 * is to move its move is started.
	 * @param userColor the color the user plays
	 * @param colorToPlay the color to move
	 */
	private void initGame(boolean userColor, boolean colorToPlay) {
		cursor.reset();
		cursor.setUserColor(userColor);
		fromSquare = -1;
	
		// A new game gets a fresh history holding only the start state in [0]. With [1] null, undo
		// stays unavailable until the first computer reply has been saved.
		undoStates = new byte[2][];
		saveUndoState();
		clearHighlighting();
		
		boardView.setUserColor(userColor);
		syncPiecesWithModel();
		
		lastComputerMove = null;
		clearHighlighting();
		
		// If the user is not to move, the computer's clock starts and its reply is searched on a
		// separate thread. The cursor stays hidden until that reply is made.
		if (userColor == colorToPlay) {
			flipClocks(USER_COLOR_WHITE, USER_COLOR_BLACK);
			cursor.setVisibility(true);
		} else {
			flipClocks(USER_COLOR_BLACK, USER_COLOR_WHITE);
			cursor.setVisibility(false);
			
			setComputerThinking(true);
			doComputerMove();
		}
	}
	
	/**
	 * Stops the current game. Blocks until computers move is
	 * done and then stops the game.
	 * @throws IllegalStateException if a game is not in progress
	 */
	public synchronized void stopGame() {
		if (!gameInProgress) {
			throw new IllegalStateException();
		}
		
		// Stopping the search makes search.doMove() return null, which lets the waiting loop below
		// end without playing the computer's move.
		if (search.isThinking()) {
			search.stopThinking();
		}
		
		// Waits on this object's monitor, which wait() releases, so the computer thread can enter
		// the synchronized setComputerThinking(false). Its notifyAll() ends this loop. That
		// happens either when the stopped search returns a null move or when a normal move
		// finishes.
		while (compThinking) {
			try {
				wait();
			} catch (InterruptedException ie) {
				//do nothing
			}
		}

		flipClocks(false, false);
		cursor.setVisibility(false);
		
		gameInProgress = false;
	}
	
	/**
	 * Returns the game state. A game must be started before making this method call
	 * with either a new game or a loaded one.
	 * @see #startGame
	 * @see #startLoadedGame
	 * @return true if a game is in progress otherwise false
	 */
	public synchronized boolean isGameInProgress() {
		return gameInProgress;
	}
	
	/**
	 * Informs whether computer thinks.
	 * @return true if the computer is in the process of making a move otherwise false
	 */
	public synchronized boolean isComputerThinking() {
		return compThinking;
	}
	
	private synchronized void setComputerThinking(boolean compThinking) {
		this.compThinking = compThinking;
		// Synchronized so notifyAll() holds the monitor. It wakes stopGame, which waits for this
		// flag to clear.
		notifyAll();
	}
	
	/**
	 * Game must be in progress before making this method call. Makes a new thread
	 * where the computer makes a move.
	 */
	private void doComputerMove() {
		Thread t = new Thread() {
			public void run() {
				MovePackage compMove;
				if (useBook) {
					Move bookMove = book.doMove();
					if (bookMove != null) {
						if (position.makeMoveIfValid(bookMove)) {
							compMove = new MovePackage(bookMove, MovePackage.NORMAL);
						} else {
							useBook = false;
							compMove = search.doMove();
						}
					} else {
						useBook = false;
						compMove = search.doMove();
					}
				} else {
					compMove = search.doMove();
				}
				flipClocks(false, false);
				
				// A null move means the search was stopped. The clocks are already paused and
				// clearing the flag releases stopGame.
				if (compMove == null) {	//search stopped
					setComputerThinking(false);
				} else {	//else normal move
					soundControl.play(SoundControl.Type.MOVE);
					if (vibration)
						vibrator.vibrate(50);
					
					Move move = compMove.getMove();
					if (move != null) {
						// A book move has already been applied by makeMoveIfValid above, so only a
						// move from the search is applied here. The fallback paths clear useBook
						// before searching, so their moves take this branch.
						if (!useBook) {
							position.makeMove(move);
							position.resetEnPassant();
						}
						
						boardView.showMove(move);
						lastComputerMove = move;
						highlightComputerMove();
						syncPiecesWithModel();
					}
					
					int type = compMove.getType();
					
					/* with a search depth below 2 a normal move is reported even when the user
					 * has no reply left, so declare the game over in that case. */
					if (search.getLevel().getMaxSearchDepth() < 2 && (type == MovePackage.NORMAL && !position.validMoves()))
						type = MovePackage.STALEMATE;
					
					switch (type) {
					case MovePackage.NORMAL:
						if (position.isInCheck(playerColor)) {
							boardActivity.showMessage(context.getString(R.string.gamecontrol_check), context.getString(R.string.gamecontrol_check2));
							soundControl.play(SoundControl.Type.INFO);
						}
												
						flipClocks(USER_COLOR_WHITE, USER_COLOR_BLACK);
						cursor.setVisibility(true);						
						break;
					case MovePackage.WIN:
						gameInProgress = false;
						boardActivity.showMessage(context.getString(R.string.gamecontrol_win), context.getString(R.string.gamecontrol_win2));
						break;
					case MovePackage.LOSE:
						gameInProgress = false;
						boardActivity.showMessage(context.getString(R.string.gamecontrol_lose), context.getString(R.string.gamecontrol_lose2));
						break;
					case MovePackage.STALEMATE:
						gameInProgress = false;
						boardActivity.showMessage(context.getString(R.string.gamecontrol_stalemate), context.getString(R.string.gamecontrol_stalemate2));
						break;
					case MovePackage.REPETITION:
						gameInProgress = false;
						boardActivity.showMessage(context.getString(R.string.gamecontrol_rep), context.getString(R.string.gamecontrol_rep2));
						break;
					}
					
					// Only a normal move keeps the game going, so only then are the saved
					// game and the undo history updated. Every ending deletes the saved game, so
					// it is not reloaded on the next start.
					if (type == MovePackage.NORMAL) {
						try {
							StateSaver.getInstance().saveGame(0);
						} catch (IOException ioe) {
							System.out.println("Error saving game: " + ioe);
						}
						saveUndoState();
					} else {
						if (vibration)
							vibrator.vibrate(500);
						
						soundControl.play(SoundControl.Type.ENDGAME);
						StateSaver.getInstance().deleteGame(0);
					}
					
					setComputerThinking(false);
				}
			}
		};
		
		t.start();
	}
	
	private void doMove(final Move moveToMake) {
		if (position.makeMoveIfValid(moveToMake)) {
			firstUserMoveMade = true;
			clearHighlighting();
			// Set before the worker thread starts, so clicks and keys are refused from now until
			// the computer has replied.
			setComputerThinking(true);
			
			if (useBook) {
				boolean moveValid = book.registerMove(moveToMake);
				// Once the user leaves the book's lines, the book is not consulted again in this
				// game.
				if (!moveValid) {	//stop using the book
					useBook = false;
				}
			}
				
			//start thread
			Thread makeMoveThread = new Thread() {
				public void run() {
					soundControl.play(SoundControl.Type.MOVE);
					if (vibration)
						vibrator.vibrate(35);
				
					cursor.setVisibility(false);
					// The clocks are paused while the move is shown, then the computer's clock
					// starts before its search begins.
					flipClocks(false, false);
					boardView.showMove(moveToMake);		//shows the board move
					syncPiecesWithModel();
					
					flipClocks(USER_COLOR_BLACK, USER_COLOR_WHITE);
					doComputerMove();	//high level call to make computer move
				}
			};
			makeMoveThread.start();
		} else {
			boardActivity.showMessage(context.getString(R.string.gamecontrol_illegal), context.getString(R.string.gamecontrol_illegal2));			
			soundControl.play(SoundControl.Type.INFO);
		}
	}
	
	private void requestMove(int from, int to) {
		// A white pawn on 8-15 or a black pawn on 48-55 with a valid move is treated as promoting.
		// fromSquare is kept and toSquare stored so promotionMade can build the move after the
		// user picks a piece.
		if ((chessPieces[from] == ChessPiece.PAWN_WHITE) && (from >= 8) && (from <= 15)
				&& (position.isMoveValid(from, to))) {
			toSquare = to;
			boardActivity.showPromotionSelector();
		} else if ((chessPieces[from] == ChessPiece.PAWN_BLACK) && (from >= 48) && (from <= 55)
				&& (position.isMoveValid(from, to))) {
			toSquare = to;
			boardActivity.showPromotionSelector();
		} else {
			Move moveToMake = new Move(from, to);
			fromSquare = -1;	//reset fromSquare
			
			doMove(moveToMake);			
		}
	}
	
	/**
	 * Undoes the last move made. Does nothing if the computer is thinking or
	 * a game is not in progress.
	 */
	public synchronized void undoLastMove() {
		if (!compThinking && gameInProgress) {
			try {
				StateSaver.getInstance().loadFlattenedGame(undoStates[1]);
			} catch (IOException ioe) {
				//should never happen
			}
			// After an undo the restored state becomes the newest and [1] is cleared. A second
			// undo is therefore refused until the next computer move saves another state.
			undoStates[0] = undoStates[1];
			undoStates[1] = null;
			
			lastComputerMove = null;
			clearHighlighting();
			syncPiecesWithModel();
			
			flipClocks(USER_COLOR_WHITE, USER_COLOR_BLACK);
		}
	}
	
	/**
	 * Test method as to whether an undo is possible.
	 * @return true if undo possible (is a game in progress and is not undo already done)
	 */
	public synchronized boolean isUndoPossible() {
		return !compThinking && gameInProgress && undoStates[1] != null;
	}
	
	
	private void saveUndoState() {
		byte[] state = null;
		try {
			 state = StateSaver.getInstance().flattenGame();
		} catch (IOException ioe) {
			//should not occur
		}
		// Two-slot history: [0] is the newest saved state, [1] the one before it. Undo restores
		// [1]. That is the state saved after the previous computer reply, from before the user's
		// last move.
		undoStates[1] = undoStates[0];
		undoStates[0] = state;
	}
	
	/**
	 * Called when a promotion choice was made. Causes a move to be made also.
	 * @param pieceIndex 0 = queen, 1 = rook, 2 = bishop, 3 = knight
	 */
	public void promotionMade(int pieceIndex) {
		// The piece comes from playerColor, because only the user's pawn reaches the promotion
		// selector. An index outside 0-3 leaves piece null.
		ChessPiece piece = null;
		
		if (playerColor == USER_COLOR_WHITE) {
			switch (pieceIndex) {
			case 0:
				piece = ChessPiece.QUEEN_WHITE;
				break;
			case 1:
				piece = ChessPiece.ROOK_WHITE;
				break;
			case 2:
				piece = ChessPiece.BISHOP_WHITE;
				break;
			case 3:
				piece = ChessPiece.KNIGHT_WHITE;
				break;
			}
		} else {
			switch (pieceIndex) {
			case 0:
				piece = ChessPiece.QUEEN_BLACK;
				break;
			case 1:
				piece = ChessPiece.ROOK_BLACK;
				break;
			case 2:
				piece = ChessPiece.BISHOP_BLACK;
				break;
			case 3:
				piece = ChessPiece.KNIGHT_BLACK;
				break;
			}
		}
		
		// Uses the squares remembered by requestMove. Both are reset afterwards so the next click
		// starts a fresh selection.
		Move moveToMake = new Move(fromSquare, toSquare, null, piece, 0);
		
		fromSquare = -1;	//reset fromSquare
		toSquare = -1;	//reset toSquare
		
		doMove(moveToMake);
	}
	
	/**
	 * Pause the thinking timer (e.g. when screen is off). Has effect only if computer is thinking.
	 */
	public synchronized void pauseThinkingTimer() {
		if (isComputerThinking())
			search.pauseThinkTimer();
	}
	
	/**
	 * Resume the thinking timer if active. Precondition is that #pauseThinkingTimer was called
	 * prior to calling this method.
	 */
	public synchronized void resumeThinkingTimer() {
		search.resumeThinkTimer();
	}
	
	/**
	 * Syncs the pieces in the view to the model.
	 */
	private synchronized void syncPiecesWithModel() {
		chessPieces = position.getPieces();
		boardView.setPieces(chessPieces);		
	}
	
	/**
	 * Resets both clocks.
	 */
	public void resetClocks() {
		clock1.resetClock();
		clock2.resetClock();
	}
	
	/**
	 * Sets the clocks to the times specified
	 * @param time1 the time in milliseconds that may be elapsed
	 * @param time2 the time in milliseconds that may be elapsed
	 */
	public void setClocks(int time1, int time2) {
		clock1.setTime(time1);
		clock2.setTime(time2);
	}
	
	/**
	 * Flips the status of the clocks
	 * @param turn1 turn clock1 on if true or if false turn off
	 * @param turn2 turn clock2 on if true or if false turn off
	 */
	public synchronized void flipClocks(boolean turn1, boolean turn2) {
		// Arguments are user-relative: turn1 is the user's clock, turn2 the computer's. Clock1
		// belongs to white and clock2 to black, so the pair is swapped when the user plays black.
		// For example, flipClocks(true, false) for a black user starts clock2.
		if (playerColor == USER_COLOR_WHITE) {
			switchClocks(turn1, turn2);
		} else {
			switchClocks(turn2, turn1);
		}
	}
	
	/**
	 * Flips the status of the clocks by changing the internal view state and
	 * also making appropriate calls to start and pause the clocks. 
	 * <p>The requested state is remembered so that #onResume can restore
	 * the clocks after they were paused.</p>
	 * @param turn1 turn clock1 on if true or if false turn off
	 * @param turn2 turn clocks2 on if true or if false turn off
	 */
	private void switchClocks(boolean turn1, boolean turn2) {
		// The requested state is stored even while the clocks are paused. onPause does not touch
		// these flags, so onResume restarts whichever clock was running.
		clock1Running = turn1;
		clock2Running = turn2;
		
		if (turn1) {
			if (!clock1.clockRunning())
				clock1.startClock();
		} else {
			if (clock1.clockRunning())
				clock1.pauseClock();
		}
		
		if (turn2) {
			if (!clock2.clockRunning())
				clock2.startClock();
		} else {
			if (clock2.clockRunning())
				clock2.pauseClock();
		}
	}
	
	/**
	 * @see #isComputerThinking()
	 */
	public synchronized void boardClicked(int[] squares) {
		if (compThinking || !gameInProgress)
			return;
		
		cursor.stopBlinking();		
		
		int squareClicked;
		
		// With no piece selected, the first candidate square holding one of the user's pieces
		// becomes the source. If none matches, the click is ignored.
		if (fromSquare == -1) {	//if initial square to move
			for (int square : squares) {
				if (playerColorInSquare(square)) {
					fromSquare = square;
					
					highlightSquare(square, 0x2244CC);
					highlightValidMoves(square);
					
					if (vibration)
						vibrator.vibrate(35);
					
					return;
				}
			}
			
			return;
		} else {
			// Once a source is chosen, only the first candidate square is used as the target.
			squareClicked = squares[0];
		}

		clearHighlighting();
		highlightComputerMove();
		
		if (!playerColorInSquare(squareClicked)) {	//move is being made
			requestMove(fromSquare, squareClicked);
		} else {
			fromSquare = -1;
			// Clicking another own piece reselects. Because fromSquare is -1, the recursive call
			// takes the selection branch and returns.
			boardClicked(squares);	//set new fromSquare
		}
	}
	
	/**
	 * @see #isComputerThinking()
	 */
	public synchronized boolean boardMoved(int key) {
		if (compThinking || !gameInProgress)
			return false;
		
		switch (key) {
		case KeyEvent.KEYCODE_DPAD_UP:
			cursor.moveUp();
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			cursor.moveDown();
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			cursor.moveLeft();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			cursor.moveRight();
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			int squareClicked = cursor.getLocation();
			
			if (fromSquare == -1) {
				if (playerColorInSquare(squareClicked)) {
					fromSquare = squareClicked;
					
					highlightSquare(squareClicked, 0x2244CC);
					highlightValidMoves(squareClicked);
					
					if (vibration)
						vibrator.vibrate(35);
				}
			} else {
				clearHighlighting();
				highlightComputerMove();
				
				if (!playerColorInSquare(squareClicked)) {	//move is being made
					requestMove(fromSquare, squareClicked);			
				} else {
					fromSquare = -1;
					// Same reselection as with a click. fromSquare is -1, so the recursive call
					// only selects the piece under the cursor.
					boardMoved(KeyEvent.KEYCODE_DPAD_CENTER);	//set new fromSquare
				}
			}
			
			break;
		default:
			return false;
		}

		highLightCursor();
		return true;
	}
	
	public synchronized void highLightCursor() {
		int color = 0xFF00FF;
		// The old cursor square is restored only if it still shows the cursor colour. If something
		// else has repainted it since, that newer highlight is kept.
		if (getHighlightColor(prevCursorLocation) == color) {	//reset it 
			highlightSquare(prevCursorLocation, prevCursorHighlightColor);
		}
		if (cursor.isVisible()) {
			// Remembers what lay under the cursor so it can be put back when the cursor moves
			// away.
			prevCursorHighlightColor = getHighlightColor(cursor.getLocation());
			prevCursorLocation = cursor.getLocation();

			highlightSquare(cursor.getLocation(), color);
		}
	}
	
	/**
	 * Informs whether the color of the piece in the square is of the same
	 * color as the playing color.
	 * @param square 0-63
	 * @return true if the color in the square is the user color otherwise false
	 */
	private boolean playerColorInSquare(int square) {
		ChessPiece piece = position.getPiece(square);
		boolean inSquare = false;
		
		if (piece != null) {
			ChessPiece.Color pieceColor = piece.getColor();
			if (playerColor == USER_COLOR_WHITE) {
				inSquare = (pieceColor == ChessPiece.Color.WHITE);
			} else {
				inSquare = (pieceColor == ChessPiece.Color.BLACK);
			}
		}

		return inSquare;
	}
	
	/**
	 * Highlights the valid moves (capture moves will be highlighted separately)
	 * for moving the piece in the square specified.
	 * @param square (0-63)
	 */
	private void highlightValidMoves(int square) {
		// Captures are marked red and ordinary targets green. Nothing is drawn when move
		// highlighting is off.
		if (!moveHighlight)
			return;
		
		int color = 0x00EE99;
		int colorCapture = 0xCC0000;
		
		List<Move> moves = position.listValidMoves(square);
		
		for (Move move : moves) {
			int c;
			
			if (move.getCapturedPiece() != null) {
				c = colorCapture;
			} else {
				c = color;
			}
			
			highlightSquare(move.getToSquare(), c);
		}
	}
	
	private void highlightComputerMove() {
		if (lastComputerMove != null) {
			int color = 0x2244CC;
			
			highlightSquare(lastComputerMove.getFromSquare(), color);
			highlightSquare(lastComputerMove.getToSquare(), color);
		}
	}
	
	/**
	 * Marks a square with specified color
	 * @param square
	 * @param color 0 = no highlight, 0xRRGGBB e.g. 0xFF0000 = red
	 * @throws IllegalArgumentException if square isn't in the 0-63 range
	 */
	public synchronized void highlightSquare(int square, int color) {
		if (square < 0 || square > 63)
			throw new IllegalArgumentException("square should be > 0, < 64");
		
		if (color < 0 || color > 0xFFFFFF)
			throw new IllegalArgumentException("illegal color");
		
		if (color == 0)	//clear color
			squareHighlights[square] = 0;
		else
			squareHighlights[square] = 0x77000000 | color;	//make alpha 119 and set color
		
		boardView.setSquareHighlights(squareHighlights);
	}
	
	/**
	 * Returns the highlight color of the square
	 * @param square
	 * @return the color as a 0xRRGGBB, 0 for no color
	 * @throws IllegalArgumentException if square isn't in the 0-63 range
	 */
	public synchronized int getHighlightColor(int square) {
		if (square < 0 || square > 63)
			throw new IllegalArgumentException("square should be > 0, < 64");

		return (squareHighlights[square] & 0xFFFFFF);	//only return color part
	}
	
	/**
	 * Clears all the square highlighting irrespective of the highlighting color
	 */
	public synchronized void clearHighlighting() {
		for (int i = 0; i < squareHighlights.length; i++)
			squareHighlights[i] = 0;
		
		boardView.setSquareHighlights(squareHighlights);
	}
	
	/**
	 * Writes the game state that is currently being played to the output
	 * stream in the following format:
	 * <UL>
	 * <LI>int clock1 time in msec
	 * <LI>int clock2 time in msec
	 * </UL>
	 * 
	 * @param out the stream to output the state to
	 * @throws IOException if there is a problem with the stream
	 * @throws NullPointerException if argument is null
	 */
	public void store(OutputStream out) throws IOException {
		if (out == null)
			throw new NullPointerException();
		
		DataOutputStream dos = new DataOutputStream(out);
		
		dos.writeInt(clock1.getTime());
		dos.writeInt(clock2.getTime());
		
		dos.flush();
	}
	
	/**
	 * Loads the game state from the InputStream. Format of the reading is as
	 * defined in the <code>#store</code> method. The game is not started after
	 * calling this method.
	 * 
	 * @param in the InputStream from which to load the state
	 * @throws IOException if there is a problem with the stream
	 */
	public void load(InputStream in) throws IOException {
		if (in == null)
			throw new NullPointerException();
		
		// Reads the two clock times in the order store writes them: clock1 first, then clock2.
		resetClocks();
		DataInputStream din = new DataInputStream(in);
		clock1.setTime(din.readInt());
		clock2.setTime(din.readInt());
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		updateSettings();
	}
	
	private void updateSettings() {
		moveHighlight = prefs.getBoolean("movehighlight", true);
		// Turning highlighting off removes selection marks but keeps the last computer move
		// marked.
		if (!moveHighlight) {
			clearHighlighting();
			highlightComputerMove();
		}
		
		boolean sound = prefs.getBoolean("sound", true);
		soundControl.setSilent(!sound);
		
		vibration = prefs.getBoolean("vibration", true);
		
		// The level is kept as a numeric string. Its integer is passed both to the search and to
		// the level display.
		int level = Integer.parseInt(prefs.getString("level", "1"));
		search.setLevel(PlayLevel.getLevel(level));
		levelView.setLevel(level);
		
		boolean color = (prefs.getString("playcolor", "0").equals("0"));
		
		//only set the color if the user hasn't made his/her first move
		if (color != playerColor && !firstUserMoveMade && initialized) {
			if (isGameInProgress()) {
				stopGame();
			}
			
			startGame();
		}
		
	}	
}
