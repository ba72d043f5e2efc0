/*
 * Callback interface that receives an updated time as an int.
 */
package com.vallazo.chessbuddy;

public interface TimeChangedListener {
    public void timeChanged(int time);

}
