/*
 * Saves and restores a game as the GameControl state followed by the Position state. The data goes
 * either to private app files named per slot id or to a byte array. The setters for context,
 * position and game control must all have run before anything else can be used; until then every
 * other public method except getInstance() throws IllegalStateException. The order of those three
 * setter calls does not matter. All methods that touch the files are synchronized on the single
 * instance.
 */
package com.vallazo.chessbuddy;

import android.content.Context;

import com.vallazo.chessbuddy.ai.Position;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * This class handles all the loading and saving of player games.
 * </p>
 * 
 * <p>
 * The total number of saves are defined in {@link StateSaver#TOTAL}.
 * </p>
 * 
 * <p>
 * The StateSaver class uses the singleton pattern. {@link StateSaver#getInstance() } to access.
 * </p>
 * 
 * <p>
 * GameControl, Position and Context must be set before using the object.
 * </p>
 * 
 * <p>
 * this class is nearly thread safe.
 * </p>
 * 
 * 
 */
public class StateSaver {
    
    /**
     * Slot files are named FILE_NAME + "-" + id, so id 3 is stored as "game-3".
     */
    private static final String FILE_NAME = "game";
    
    private static final StateSaver INSTANCE = new StateSaver();
    
    public static final int TOTAL = 5;
    
    private GameControl gameControl;
    
    private Position position;
    
    private Context context;
    
    /**
     * Only ever set to true, and only once all three collaborators are non-null. After that,
     * calling a setter again swaps one collaborator but leaves the flag unchanged.
     */
    private volatile boolean loaded = false;
    
    private StateSaver() {};
    
    public static StateSaver getInstance() {
        return INSTANCE;
    }
    
    /**
     * Each setter throws on null and then checks the other two fields. Whichever of the three
     * setters runs last is the one that enables the object.
     */
    public synchronized void setContext(Context context) {
        if (context == null) {
            throw new NullPointerException();
        }
        this.context = context;
        if (position != null && gameControl != null) {
            loaded = true;
        }
    }
    
    public synchronized void setPosition(Position position) {
        if (position == null) {
            throw new NullPointerException();
        }
        this.position = position;
        if (gameControl != null && context != null) {
            loaded = true;
        }
    }
    
    public synchronized void setGameControl(GameControl gameControl) {
        if (gameControl == null) {
            throw new NullPointerException();
        }
        this.gameControl = gameControl;
        if (position != null && context != null) {
            loaded = true;
        }
    }
    
    public synchronized void saveGame(int id) throws IOException {
        if (!loaded) {
            throw new IllegalStateException();
        }
        saveFile(id, flattenGame());
    }
    
    /**
     * The bytes are written in a fixed order, game control first and position second. loadGame and
     * loadFlattenedGame read them back in that same order from one stream, so the store and load
     * order must stay matched.
     */
    public synchronized byte[] flattenGame() throws IOException {
        if (!loaded) {
            throw new IllegalStateException();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            gameControl.store(baos);
            position.store(baos);
            return baos.toByteArray();
        }
        finally {
            baos.close();
        }
    }
    
    /**
     * MODE_PRIVATE replaces any existing file with the same name, so saving to a used id
     * overwrites that slot. Write failures propagate, but a failure while closing is ignored.
     */
    private void saveFile(int id, byte[] data) throws IOException {
        OutputStream os = null;
        try {
            os = context.openFileOutput(FILE_NAME + "-" + id, Context.MODE_PRIVATE);
            os.write(data);
            os.flush();
        }
        finally {
            if (os != null) {
                try {
                    os.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }
    }
    
    /**
     * If the slot file is missing, openFileInput throws FileNotFoundException, which is an
     * IOException. Callers can check exists(id) first.
     */
    public synchronized void loadGame(int id) throws IOException {
        if (!loaded) {
            throw new IllegalStateException();
        }
        InputStream is = null;
        try {
            is = context.openFileInput(FILE_NAME + "-" + id);
            gameControl.load(is);
            position.load(is);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }
    }
    
    public synchronized void loadFlattenedGame(byte[] gameData) throws IOException {
        if (!loaded) {
            throw new IllegalStateException();
        }
        InputStream is = null;
        try {
            is = new ByteArrayInputStream(gameData);
            gameControl.load(is);
            position.load(is);
        }
        finally {
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException e) {
                    // ignore
                }
            }
        }
    }
    
    /**
     * Finds a slot by exact name match in the app's private file list.
     */
    public synchronized boolean exists(int id) {
        if (!loaded) {
            throw new IllegalStateException();
        }
        for (String file : context.fileList()) {
            if (file.equals(FILE_NAME + "-" + id)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Deletes every file in the app's private file directory, including files not named
     * "game-<id>".
     */
    public synchronized void deleteGames() {
        if (!loaded) {
            throw new IllegalStateException();
        }
        for (String file : context.fileList()) {
            context.deleteFile(file);
        }
    }
    
    /**
     * The call to exists() re-enters this object's lock, which Java allows because synchronized
     * locks are reentrant.
     */
    public synchronized void deleteGame(int id) {
        if (!loaded) {
            throw new IllegalStateException();
        }
        if (exists(id)) {
            context.deleteFile(FILE_NAME + "-" + id);
        }
    }
    
    /**
     * Counts all files in the private directory. The result therefore equals the number of saves
     * only if nothing else is stored there.
     */
    public synchronized int getAmount() {
        if (!loaded) {
            throw new IllegalStateException();
        }
        return context.fileList().length;
    }
    
}
