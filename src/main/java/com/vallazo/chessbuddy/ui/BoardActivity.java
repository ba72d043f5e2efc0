/*
 * Runs the board screen. It inflates the layout, looks up the board, both clocks, the level view
 * and a shadow overlay, and registers itself with the GameControl singleton through init;
 * GameControl can later reach the views through the getters. showMessage, showPromotionSelector
 * and setBackgroundAlpha post their work with runOnUiThread, so callers need not be on the UI
 * thread. The message dialog's title and text live in fields that are saved and restored with the
 * instance state. Lifecycle pause and resume and the menu actions are forwarded to GameControl.
 */
package com.vallazo.chessbuddy.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.vallazo.chessbuddy.GameControl;
import com.vallazo.chessbuddy.R;
import com.vallazo.chessbuddy.ui.opengl.SplashActivity;

public class BoardActivity extends Activity {
	private BoardView boardView;
	private ClockView clock1, clock2;
	private LevelView levelView;
	private View shadowView;
	
	private static final String TITLE = "title";
	private static final String MESSAGE = "msg";
	/**
	 * Read by onCreateDialog and onPrepareDialog for DIALOG_MSG, and restored in onCreate so a
	 * message dialog re-created after the activity is rebuilt shows the same text.
	 */
	private String dialogTitle, dialogMsg;
	
	/**
	 * Dialog ids passed to showDialog; they only need to be distinct, because onCreateDialog
	 * switches on them.
	 */
	private static final int DIALOG_MSG = 1;
	private static final int DIALOG_PROMOTE = 2;
	private static final int DIALOG_ABOUT = 4;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        if (savedInstanceState != null) {
        	dialogTitle = savedInstanceState.getString(TITLE);
        	dialogMsg = savedInstanceState.getString(MESSAGE);
        }
        
        boardView=(BoardView)findViewById(R.id.boardview);
        clock1=(ClockView)findViewById(R.id.clockview_top);
        clock2=(ClockView)findViewById(R.id.clockview_bottom);
        levelView=(LevelView)findViewById(R.id.levelview);
        shadowView=(View)findViewById(R.id.shadowview);
       
        final GameControl gameControl = GameControl.getInstance();
        // If gametool not initialized yet
        if (gameControl.isInitialized() == false) {
        	// Show the logo and hide the other views
        	shadowView.setBackgroundColor(0xCC000000);
        	
            final Intent splashIntent = new Intent(this, SplashActivity.class);
        	this.startActivity(splashIntent);
        }
        
        // Runs on every onCreate, including after recreation, so GameControl is handed the freshly
        // inflated views each time.
        gameControl.init(this, this);
    }

	/**
     * Set the alpha of the black shadow background
     */
    public void setBackgroundAlpha(final int alpha) {
    	runOnUiThread(new Runnable() {
    		public void run() {
    	        // Shifting puts the value into the alpha byte of an ARGB colour with zero RGB,
    	        // giving black at that opacity; for example 0xCC becomes 0xCC000000, the value
    	        // onCreate uses. Values are expected in 0–255.
    	        shadowView.setBackgroundColor(alpha << 24);    			
    		}
    	});

    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString(TITLE, dialogTitle);
    	outState.putString(MESSAGE, dialogMsg);
    }
    
    public void showMessage(String title, String msg) {
    	// The fields are set before posting, so the dialog built or prepared on the UI thread
    	// reads the new text.
    	dialogTitle = title;
    	dialogMsg = msg;
    	runOnUiThread(new Runnable() {
			public void run() {
		    	showDialog(DIALOG_MSG);    			
			}
    	});
    }

    public void showPromotionSelector() {
    	runOnUiThread(new Runnable() {
			public void run() {
		    	showDialog(DIALOG_PROMOTE);    			
			}
    	});
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    switch(id) {
    	case DIALOG_MSG:
			AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(dialogTitle)
																   	   .setMessage(dialogMsg)
																   	   .setIcon(android.R.drawable.ic_dialog_info)
																   	   .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
																	                public void onClick(DialogInterface dialog, int whichButton) {
																	                    // removeDialog drops the cached instance instead of
																	                    // only dismissing it, so the next showDialog builds
																	                    // a fresh one.
																	                    removeDialog(DIALOG_MSG);
																	                }
																   	   			   });
	    	dialog = builder.create();
	    	break;
	    	
	    case DIALOG_PROMOTE:
	    	AlertDialog.Builder builder2 = new AlertDialog.Builder(this).setTitle(R.string.promotion_title)
						.setSingleChoiceItems(R.array.promotion_options, 0, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int which) {
		                    	removeDialog(DIALOG_PROMOTE);
		                    	// The tapped index into promotion_options is passed through
		                    	// unchanged, so the order of that array resource defines which
		                    	// piece each index means.
		                    	GameControl.getInstance().promotionMade(which);
		                    }
						})
						.setCancelable(false)
						.setIcon(android.R.drawable.ic_dialog_info);
	    	dialog = builder2.create();
	    	break;
	    	
	    case DIALOG_ABOUT:
	    	dialog = new Dialog(this);
	    	dialog.setContentView(R.layout.about_dialog);
	    	dialog.setTitle(getText(R.string.about_title));
            ImageView image = (ImageView) dialog.findViewById(R.id.about_image);
            image.setImageResource(R.drawable.cb_logo);
	    	break;
	    }
        // Ids this switch does not know fall through to the framework default.
        return (dialog == null) ? super.onCreateDialog(id) : dialog;	     
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// showDialog can reuse an already created dialog, so the title and message are reapplied
		// here each time it is shown.
		if (id == DIALOG_MSG) {
			((AlertDialog) dialog).setTitle(dialogTitle);
			((AlertDialog) dialog).setMessage(dialogMsg);
		}
	}
	
	public BoardView getBoardView() {
		return boardView;
	}
	public ClockView getClock1View() {
		return clock1;
	}
	public ClockView getClock2View() {
		return clock2;
	}
	public LevelView getLevelView() {
		return levelView;
	}

	@Override
	protected void onPause() {
		super.onPause();		
		// Nothing is forwarded while the activity is finishing, for example after the exit item
		// has cleared the singleton.
		if (!isFinishing()) {
			final GameControl gameControl = GameControl.getInstance();
			gameControl.onPause();
			gameControl.pauseThinkingTimer();
		}
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		if (!isFinishing()) {
			final GameControl gameControl = GameControl.getInstance();
			gameControl.onResume();
			gameControl.resumeThinkingTimer();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.board, menu);
	    return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem undoItem = menu.findItem(R.id.item_undo);
	    // This runs before the menu is shown, so Undo is enabled or disabled from the current game
	    // state each time.
	    undoItem.setEnabled(GameControl.getInstance().isUndoPossible());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = true;
	    final GameControl gameControl = GameControl.getInstance();
	    switch (item.getItemId()) {
		    case R.id.item_newgame:
		    	// A running game is stopped before the new one starts.
		    	if (gameControl.isGameInProgress()) {
		    		gameControl.stopGame();
		    	}
		    	gameControl.startGame();
		    	break;
		    case R.id.item_settings:
		    	final Intent prefsIntent = new Intent(this, SettingsActivity.class);
		    	startActivity(prefsIntent); 
		    	break;
		    case R.id.item_undo:
		    	gameControl.undoLastMove();
		    	break;
	        case R.id.item_about:
		    	showDialog(DIALOG_ABOUT);
	        	break;
		    case R.id.item_exit:
		    	// The singleton is cleared before finish, and the isFinishing checks in onPause
		    	// and onResume then skip GameControl.
		    	GameControl.clearInstance();
		        finish();
		    	break;
		    default:
		    	// Unknown items return false so the framework can handle them.
		    	result = false;
	    }
	    
	    return result;
	}

}
