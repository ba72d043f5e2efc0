package com.vallazo.chessbuddy.ai;

/**
 * Checked exception raised on a hash lock mismatch. Evaluation treats it as a cache miss.
 */
class HashCollisionException extends Exception
{

    /**
     * Constructs a <code>HashCollisionException</code> with the
     * specified details.
     *
     * @param address        position in hashtable
     * @param value          node value
     * @param hashCode       hashCode that created the value
     * @param hashLockValue  hashLock value at node lcoation
     * @param hashLock       hashLock that attempted to use node
     */
    public HashCollisionException(int address, int value, int hashCode, int hashLockValue,
                                  int hashLock)
    {
        super("ad: " + address + ", val: " + value + ", hc: " + hashCode + ", hlv: " + hashLockValue +
                ", hl: " + hashLock);
    }
}
