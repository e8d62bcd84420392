/*
 * Maps int keys to non-null values in a chained hash table: put, get, remove and getEntry each
 * reduce the key to a bucket index the same way, then walk that bucket's singly linked chain
 * through next. Before each insert, put calls rehash once the load passes 75 percent, and count
 * tracks the stored entries so that size and keys stay consistent. New entries come from the entry
 * class given to the constructor.
 */
package unnamed;

public final class IntHashTable {

    /**
     * Entry class used by the no-argument constructor, taken from a throwaway Entry instance.
     */
    private static final Class defaultEntryClass = new Entry().getClass();
    private Entry[] table;
    private final Class entryClass;
    /**
     * Chooses bit masking or modulo to turn a key into a bucket index; rehash keeps the capacity
     * in the same form, so this never changes.
     */
    private final boolean powerOfTwo;
    private int count;

    public IntHashTable() {
        this(defaultEntryClass);
    }

    public IntHashTable(Class entryClass) {
        this.entryClass = entryClass;

        // Checks whether the initial capacity is a power of two
        int capacity;
        // The loop stops at the smallest power of two not below 21, which is 32, so powerOfTwo
        // ends false and the 21-slot table uses modulo indexing.
        for (capacity = 1; 21 > capacity; capacity <<= 1) {
        }

        this.powerOfTwo = capacity == 21;
        this.table = new Entry[21];
        this.count = 0;
    }

    public final void clear() {
        for (int i = 0; i < this.table.length; ++i) {
            this.table[i] = null;
        }

        this.count = 0;
    }

    public final boolean containsKey(int key) {
        // Relies on put refusing null values, so a null from get can only mean the key is absent.
        return this.get(key) != null;
    }

    public final Object get(int key) {
        Entry entry;
        return (entry = this.getEntry(key)) == null ? null : entry.value;
    }

    public final Entry getEntry(int key) {
        int index;
        if (this.powerOfTwo) {
            // Clearing the sign bit keeps the index non-negative for negative keys: -5 becomes
            // 2147483643, and 2147483643 % 21 gives 18.
            index = key & 2147483647 & this.table.length - 1;
        } else {
            index = (key & 2147483647) % this.table.length;
        }

        Entry entry;
        if ((entry = this.table[index]) == null) {
            return null;
        } else {
            do {
                if (entry.key == key) {
                    return entry;
                }
            } while ((entry = entry.next) != null);

            return null;
        }
    }

    public final int[] keys() {
        // The array is sized from count, so count must equal the number of chained entries; keys
        // come out in bucket order, then chain order.
        int[] result = new int[this.count];
        int position = 0;

        for (int i = 0; i < this.table.length; ++i) {
            for (Entry entry = this.table[i]; entry != null; entry = entry.next) {
                result[position] = entry.key;
                ++position;
            }
        }

        return result;
    }

    public final Object put(int key, Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Illegal null value or key: " + key);
        } else {
            // Checked before inserting: with 21 slots, 15 entries give 71 and 16 give 76, so the
            // put that finds 16 stored entries grows the table first.
            if (this.count * 100 / this.table.length > 75) {
                this.rehash();
            }

            int index;
            if (this.powerOfTwo) {
                index = key & 2147483647 & this.table.length - 1;
            } else {
                index = (key & 2147483647) % this.table.length;
            }

            Entry entry;
            if ((entry = this.table[index]) == null) {
                Entry created = this.newEntry(key, value);
                this.table[index] = created;
                ++this.count;
                return null;
            } else {
                Object previous = null;

                Entry last;
                do {
                    // An existing key is updated in place and its old value returned, leaving
                    // count unchanged.
                    if (entry.key == key) {
                        previous = entry.value;
                        entry.value = value;
                        return previous;
                    }

                    last = entry;
                } while ((entry = entry.next) != null);

                // New keys join at the chain's tail, so each chain keeps insertion order.
                last.next = this.newEntry(key, value);
                ++this.count;
                return null;
            }
        }
    }

    public final Object remove(int key) {
        int index;
        if (this.powerOfTwo) {
            index = key & 2147483647 & this.table.length - 1;
        } else {
            index = (key & 2147483647) % this.table.length;
        }

        Entry entry;
        if ((entry = this.table[index]) == null) {
            return null;
        } else {
            Entry previous = null;

            do {
                if (entry.key == key) {
                    // Removing the head rewrites the bucket slot itself; otherwise the predecessor
                    // is linked past the removed entry.
                    if (previous == null) {
                        this.table[index] = entry.next;
                    } else {
                        previous.next = entry.next;
                    }

                    --this.count;
                    return entry.value;
                }

                previous = entry;
            } while ((entry = entry.next) != null);

            return null;
        }
    }

    public final int size() {
        return this.count;
    }

    private Entry newEntry(int key, Object value) {
        Entry entry;
        if (this.entryClass == null) {
            entry = new Entry();
        } else {
            try {
                entry = (Entry) this.entryClass.newInstance();
            } catch (Exception e) {
                return null;
            }
        }

        entry.key = key;
        entry.value = value;
        return entry;
    }

    private void rehash() {
        int newCapacity;
        if (this.powerOfTwo) {
            newCapacity = this.table.length << 1;
        } else {
            // Doubling minus one keeps a non-power-of-two capacity odd: 21 grows to 41, then 81.
            newCapacity = (this.table.length << 1) - 1;
        }

        Entry[] newTable = new Entry[newCapacity];

        for (int i = 0; i < this.table.length; ++i) {
            Entry entry = this.table[i];
            while (entry != null) {
                int index;
                if (this.powerOfTwo) {
                    // Each entry's bucket is recomputed from its key, because the index depends on
                    // the new capacity.
                    index = entry.key & 2147483647 & newCapacity - 1;
                } else {
                    index = (entry.key & 2147483647) % newCapacity;
                }

                Entry tail;
                if ((tail = newTable[index]) == null) {
                    newTable[index] = entry;
                } else {
                    // Appending at the tail keeps entries from one old chain in their relative
                    // order.
                    while (tail.next != null) {
                        tail = tail.next;
                    }

                    tail.next = entry;
                }

                // Detach the moved entry from its old chain
                Entry moved = entry;
                // The successor must be read before next is cleared, or the rest of the old chain
                // would be lost; clearing stops the moved entry from dragging old neighbours into
                // its new chain.
                entry = entry.next;
                moved.next = null;
            }
        }

        this.table = newTable;
    }
}
