/*
 * Plays short sounds through one cached MediaPlayer per Type. The first play of a Type creates the
 * player and applies its volume. Later plays stop the cached player and prepare it again before
 * starting it. The silent flag turns every play into a no-op, and both methods are synchronized on
 * the same object.
 */
package com.vallazo.chessbuddy;

import android.content.Context;
import android.media.MediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Handles and controls playing sounds.
 * </p>
 */
public class SoundControl {
    
    public enum Type {
        
        MOVE(R.raw.move, 1.0f), INFO(R.raw.error, 1.0f), ENDGAME(R.raw.endgame, 4.0f);
        
        private int source;
        
        private float volume;
        
        private Type(int source, float volume) {
            this.source = source;
            this.volume = volume;
            
        }
        
    }
    
    private final Context context;
    
    /**
     * Filled lazily by play(), so a Type that is never played never gets a player.
     */
    private final Map<Type, MediaPlayer> loadedSounds;
    
    private boolean silent;
    
    public SoundControl(Context context) {
        this.context = context;
        loadedSounds = new HashMap<Type, MediaPlayer>();
    }
    
    public synchronized void setSilent(boolean silent) {
        this.silent = silent;
    }
    
    public synchronized void play(Type type) {
        if (!silent) {
            MediaPlayer mp;
            if (!loadedSounds.containsKey(type)) {
                mp = MediaPlayer.create(context, type.source);
                mp.setVolume(type.volume, type.volume);
                loadedSounds.put(type, mp);
            }
            else {
                mp = loadedSounds.get(type);
                // Stopping first lets a sound that is still playing restart from the beginning. A
                // stopped MediaPlayer must be prepared again before start() can be called.
                mp.stop();
                try {
                    mp.prepare();
                }
                catch (Exception e) {
                    // A player that fails to prepare is released and dropped, so the next play
                    // builds a new one.
                    loadedSounds.remove(type);
                    mp.release();
                    return;
                }
            }
            mp.start();
        }
    }
    
}
