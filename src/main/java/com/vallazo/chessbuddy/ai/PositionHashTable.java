/*
 * Counts how often positions occur, keyed by their int hash code, in an array of buckets that each
 * hold a doubly linked chain of PositionEntry nodes. get returns the entry for a hash, creating
 * one with amount 0 at the head of its chain if none exists, and callers then adjust it with
 * increaseAmount or decreaseAmount. remove unlinks an entry from its chain. Both get and remove
 * map Integer.MIN_VALUE to 0 before hashing.
 */
package com.vallazo.chessbuddy.ai;

/**
 *
 * A chained hash table of positions.
 *
 *
 */
class PositionHashTable {
    private PositionEntry[] entryArray;
    private int entries;

    public PositionHashTable(int entries) {
        this.entries = entries;
        entryArray = new PositionEntry[entries];
    }

    public PositionEntry get(int hashCode) {
        // Math.abs(Integer.MIN_VALUE) is still negative and would give a negative index, so this
        // hash shares the key of 0.
        if (hashCode == Integer.MIN_VALUE) {
            hashCode = 0;
        }
        // For example, hash -25 with 10 entries gives address 5.
        int address = Math.abs(hashCode) % entries;
        PositionEntry entry = entryArray[address];

        if (entry == null) {
            entry = new PositionEntry(hashCode);
            entryArray[address] = entry;
        } else {
            PositionEntry tryEntry = entry.getEntry(hashCode);
            if (tryEntry == null) {
                PositionEntry newEntry = new PositionEntry(hashCode);
                // setPrevious also sets newEntry's next link to the old head, so the new entry
                // becomes the head with the old chain behind it.
                entry.setPrevious(newEntry);
                entryArray[address] = newEntry;
                entry = newEntry;
            } else {
                entry = tryEntry;
            }
        }
        return entry;
    }

    /**
     * Clears all keys from this table.
     */ 
    public void clear() {
        entryArray = new PositionEntry[entries];
    }

    public void remove(int hashCode) {
        if (hashCode == Integer.MIN_VALUE) {
            hashCode = 0;
        }
        int address = Math.abs(hashCode) % entries;
        // The bucket must already hold an entry, because startEntry is used without a null check;
        // callers remove only hash codes they added through get.
        PositionEntry startEntry = entryArray[address];
        PositionEntry removeEntry = startEntry.getEntry(hashCode);

        if (removeEntry != null) {
            PositionEntry next = removeEntry.getNext();
            PositionEntry previous = removeEntry.getPrevious();

            // Removing the head moves next into the slot and clears its back link; otherwise
            // previous is non-null, and setNext links next back to it or ends the chain when next
            // is null.
            if (removeEntry == startEntry) {
                if (next == null) {
                    entryArray[address] = null;
                } else {
                    entryArray[address] = next;
                    next.setPrevious(null);
                }
            } else {
                previous.setNext(next);
            }
        }
    }

    public static class PositionEntry {
        /**
         * A byte counter that starts at 0, so its range is -128 to 127.
         */
        private byte amount;
        private int hashCode;
        private PositionEntry previousEntry, nextEntry;

        /**
         * Creates a new position entry.
         * @param   hashCode    the hash code
         */ 
        public PositionEntry(int hashCode) {
            this.hashCode = hashCode;
        }

        /**
         * @return the amount
         */
        public int getAmount() {
            return amount;
        }

        /**
         * Increases the amount of this position.
         * @return  the (new) amount of found positions
         */ 
        public int increaseAmount() {
            return ++amount;
        }

        /**
         * Decreases the amount of this position.
         * @return  the (new) amount of found positions
         */ 
        public int decreaseAmount() {
            return --amount;
        }

        public PositionEntry getEntry(int hashCode) {
            // Walks forward through the chain recursively and returns null when it ends without a
            // match.
            return this.hashCode == hashCode ? this : nextEntry != null?nextEntry.getEntry(hashCode) : null;
        }

        public void setNext(PositionEntry nextEntry) {
            this.nextEntry = nextEntry;
            if (nextEntry != null) {
                nextEntry.previousEntry = this;
            }
        }

        public void setPrevious(PositionEntry previousEntry) {
            this.previousEntry = previousEntry;
            if (previousEntry != null) {
                previousEntry.nextEntry = this;
            }
        }

        public PositionEntry getNext() {
            return nextEntry;
        }

        public PositionEntry getPrevious() {
            return previousEntry;
        }
    }
}
