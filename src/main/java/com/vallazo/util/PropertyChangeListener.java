package com.vallazo.util;

/**
 * Simple interface through which {@link Properties} instances send
 * property change notifications. This interface essentially only makes
 * sure that getting informed of property change events works, it does
 * nothing more.
 */

public interface PropertyChangeListener {
    /**
     * Called when a property value has changed.
     *
     * @param sender the <code>Properties</code> instance that changed
     * @param key the affected key
     * @param oldvalue the property's old value
     * @param newvalue the property's new value
     */
    public void propertyChanged(final Properties sender,
                                final String key, 
                                final String oldvalue, 
                                final String newvalue);
}
