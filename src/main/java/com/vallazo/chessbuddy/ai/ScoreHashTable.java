/*
 * Stores one int per slot that packs a 16-bit hash lock taken from the high half of the hash code
 * with a 16-bit signed score in the low half. Slots start at Integer.MIN_VALUE, which get returns
 * unchanged to mean empty. A put to an occupied slot overwrites it, and get throws
 * HashCollisionException when the stored lock differs from the lock of the requested hash code.
 */
package com.vallazo.chessbuddy.ai;

import com.vallazo.chessbuddy.Utils;

/**
 *
 * This class is applied to create a memory saving hash table where each entry
 * contains a hash-lock and a score.
 *
 *
 */
final class ScoreHashTable {
    private static final int hashLockMask = 0xFFFF0000;
    private static final int scoreMask = 0x0000FFFF;

    private int entries;
    private int[] valueArray;
    private byte bits;
    private int addressMask;

    public ScoreHashTable(int size) {
        entries = size * 256;
        valueArray = new int[entries];

        for (int i = 0; i < entries; i++) {
            valueArray[i] = Integer.MIN_VALUE;
        }
        // bits grows until Utils.pow(2, bits) reaches entries, and the mask keeps the low bits of
        // the hash code as the address.
        do {
            bits++;
        } while (Utils.pow(2, bits) < (entries));
        addressMask = Utils.pow(2, bits) - 1;
    }

    /**
     * Puts a score in the hash table. Only scores between -32768 and 32767 are
     * allowed.
     *
     * @param hashCode The hash code of the position
     */
    public void put(int hashCode, int score) throws IllegalArgumentException {
        if ((score > 32767) || (score < -32768)) {
            throw new IllegalArgumentException("score should be between -32768 and 32767");
        }
        int address = addressMask & hashCode;
        int hashLock = hashLockMask & hashCode;

        // The mask can yield addresses at or beyond entries; one subtraction folds them back, so
        // with 768 entries address 900 becomes 132.
        if (address >= entries) {
            address -= entries;
        }

        // Negative scores are cut to their low 16 bits so their sign bits do not overwrite the
        // lock; -1 is stored as 0xFFFF.
        int value = hashLock | (score < 0
                ? score & scoreMask
                : score);
        valueArray[address] = value;
    }

    public int get(int hashCode) throws HashCollisionException {
        int address = addressMask & hashCode;
        int hashLock = hashLockMask & hashCode;

        if (address >= entries) {
            address -= entries;
        }

        int value = valueArray[address];
        int scoreInt;

        if (value == Integer.MIN_VALUE) {
            scoreInt = Integer.MIN_VALUE;
        } else {
            int hashLockValue = hashLockMask & value;
            if (hashLockValue != hashLock) {
                throw new HashCollisionException(address, value, hashCode, hashLockValue, hashLock);
            }
            scoreInt = value & scoreMask;
            // Sign-extends the 16-bit score, so 0xFFFF reads back as -1 and 0x7FFF as 32767.
            if ((scoreInt & 0x8000) != 0) {
                scoreInt |= 0xFFFF0000;
            }
        }
        return scoreInt;
    }
}
