package com.vallazo.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Simple class to wrap some storage and thereby simplify the storage
 * and retrieval of program properties of various data types.
 */
public class Properties {
    private final Hashtable map;
    private final Vector changeListeners;
    
    
    /**
     * Constructor for the Properties object
     */
    public Properties() {
        map = new Hashtable();
        changeListeners = new Vector();
    }

    /**
     * Add a {@link PropertyChangeListener} to this {@link Properties}
     * 
     * @param l A valid listener instance [NotNull]
     */
    public void addPropertyChangeListener(final PropertyChangeListener l) {
        // Vector allows duplicates, so a listener added twice is notified twice, and one removal
        // drops only one of the registrations.
        changeListeners.addElement(l);
    }
    

    /**
     * Remove a {@link PropertyChangeListener} from this {@link Properties}
     * 
     * @param l A valid listener instance [NotNull]
     */
    public void removePropertyChangeListener(final PropertyChangeListener l) {
        changeListeners.removeElement(l);
    }

    

    /**
     * Notify interested parties of a property change
     * 
     * @param key The affected key
     * @param oldvalue The property's old value
     * @param newvalue The property's new value
     */
    protected void firePropertyChanged(final String key,
                                       final String oldvalue, 
                                       final String newvalue) {
        
        
        // Listeners are notified in the order they were added.
        final Enumeration e = changeListeners.elements();
        while (e.hasMoreElements()) {
            final PropertyChangeListener l = (PropertyChangeListener)e.nextElement();
            l.propertyChanged(this, key, oldvalue, newvalue);
        }
        
    }
    
    /**
     * Gets the {@link String} associated with to a key
     *
     * @param key The key whose value is requested [NotNull]
     * @return The value associtated with the given key or
     *         <code>null</code> if no such key exists or no value is
     *         associated with it
     */
    public String getString(String key) {
        if(key == null) throw new NullPointerException();
        return (String)map.get(key);
    }


    /**
     * Gets the <code>int</code> associated with to a key
     *
     * @return the <code>int</code> value associated with the given key
     * @exception IllegalArgumentException If no value is stored for the key
     */
    public int getInt(String key) {
        if(key == null) throw new NullPointerException();
        final String stringval = (String)map.get(key);
        if(stringval == null)
            throw new IllegalArgumentException();
        // A stored value that is not a decimal int makes parseInt throw NumberFormatException.
        return Integer.parseInt(stringval);
    }

    /**
     * Gets the <code>boolean</code> associated with to a key
     *
     * @return the <code>boolean</code> value associated with the given key
     * @exception IllegalArgumentException If no value is stored for the key
     *            or the value is not a boolean
     */
    public boolean getBoolean(String key) {
        if (key == null) throw new NullPointerException();
        final String stringval = (String)map.get(key);
        if (stringval == null)
            throw new IllegalArgumentException();
        else if (stringval.equals((new Boolean(true)).toString()))
            return true;
        else if (stringval.equals((new Boolean(false)).toString()))
            return false;
        else
            throw new IllegalArgumentException();
    }

    /**
     * Sets the property and fires an event. If the property already
     * exists, the previous value is replaced.
     * 
     * @param key The property key [NotNull]
     * @param value A valid {@link String} instance [NotNull]
     * 
     * @return <code>true</code> if the property changed (previous
     *         value was different from new) or if the property was
     *         added, <code>false</code> otherwise
     */
    public boolean putString(final String key, final String value)  {
        if(key == null || value == null)
            throw new NullPointerException();
        // The map is updated before listeners run, so a listener reading the key sees the new
        // value. The old value is null when the key is new.
        final String oldvalue = (String)(map.put(key, value));
        
        if (oldvalue == null || !oldvalue.equals(value)) {
            firePropertyChanged(key,oldvalue,value);
            return true;
        }
        else
            return false;
            
    }

    /**
     * Sets a new int value for this property. 
     * 
     * @param key The property key [NotNull]
     * @param value The new value
     * 
     * @return <code>true</code> if the property changed (previous
     *         value was different from new) or if the property was
     *         added, <code>false</code> otherwise
     */
    public boolean putInt(String key, int value) {
        if(key == null) throw new NullPointerException();
        // Stored as text, so putInt(k, 42) after putString(k, "42") finds no change and returns
        // false.
        final String newvalue = String.valueOf(value);
        final String oldvalue = (String)(map.put(key, newvalue));
        
        if (oldvalue == null || !oldvalue.equals(newvalue)) {
            firePropertyChanged(key,oldvalue,newvalue);
            return true;
        }
        else
            return false;
    }

    /**
     * Sets a boolean value for this property. 
     * 
     * @param key The property key [NotNull]
     * @param value The new value
     * 
     * @return <code>true</code> if the property changed (previous
     *         value was different from new) or if the property was
     *         added, <code>false</code> otherwise
     */
    public boolean putBoolean(final String key, final boolean value) {
        if(key == null) throw new NullPointerException();
        final String newvalue = String.valueOf(value);
        final String oldvalue = (String)(map.put(key, String.valueOf(value)));

        if (oldvalue == null || !oldvalue.equals(newvalue)) {
            firePropertyChanged(key, oldvalue, newvalue);
            return true;
        }
        else
            return false;

    }

    /**
     * Load the properties
     *
     * @param in Stream from which to read properties [NotNull]
     * @exception IOException Stream read exception
     */
    public void load(final InputStream in) throws IOException {
        if(in == null) throw new NullPointerException();
        // Loading replaces every existing entry and fires no change events, so listeners are not
        // told about values that appear or disappear here.
        map.clear();
        final InputStreamReader isr = new InputStreamReader(in);
        while(true) {
            String current = readLine(isr);
            if(current == null) break;
            // Comment markers count only at the start of the already trimmed line.
            if(current.startsWith("#")) continue;
            final int ei = current.indexOf('=');
            // Lines without '=', with an empty key, or with nothing after '=' are skipped, so a
            // loaded value is never empty.
            if(ei == -1 || ei == 0 || ei == current.length() - 1) continue;
            // The split is on the first '=', so values may contain '='. For example, "a = b=c"
            // gives key "a" and value "b=c".
            String key = current.substring(0,ei).trim();
            String value = current.substring(ei+1,current.length()).trim();
            map.put(key,value);
        }
    }
    
    /**
     * Reads the next non-empty line, skipping blank lines.
     * 
     * @param isr The {@link InputStreamReader} from which to read <br/>
     *        [NotNull]
     *
     * @return The trimmed line, or <code>null</code> at end of stream
     * @exception IOException Stream read exception
     */
    private String readLine(final InputStreamReader isr) throws IOException {
        int r;
        final StringBuffer sb = new StringBuffer();
        boolean lineStarted = false;
        char c;
        while (true) {
            r = isr.read();
            if (r == -1) {
                break;
            }
            c = (char) r;
            // Both CR and LF end a line. In a CRLF pair the LF arrives before any content, so it
            // is skipped as a leading break.
            if ((c == '\n') || (c == '\r')) {
                if (lineStarted) {
                    break;
                }
            } else {
                lineStarted = true;
                sb.append(c);
            }
        }
        // A whitespace-only line comes back as "", not null. Null means end of stream with no
        // content, and a last line without a line break is still returned.
        return (lineStarted ? sb.toString().trim() : null);
    }

    /**
     * Stores properties
     *
     * @param out Stream into which properties are written [NotNull]
     * @exception IOException Stream write exception
     */
    public void store(final OutputStream out) throws IOException {
        if(out == null) throw new NullPointerException();
        // Uses the platform default encoding, as load does, so stored files read back the same
        // only under the same default.
        final OutputStreamWriter osw = new OutputStreamWriter(out);
        // Output order follows the Hashtable enumeration, not insertion order.
        final Enumeration e = map.keys();
        String key, value;
        while(e.hasMoreElements()) {
            key = (String)e.nextElement();
            value = (String)map.get(key);
            osw.write(key + "=" + value + "\n");
        }
        // The stream is flushed but left open; closing it is up to the caller.
        osw.flush();
    }
}
