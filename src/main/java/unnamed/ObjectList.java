/*
 * Growable list of object references with public size and items fields, growing by 75 percent when
 * full and checking indexes against size rather than against the array length.
 */
package unnamed;

public final class ObjectList {

    public int size;
    public Object[] items;

    public ObjectList() {
        this(10);
    }

    public ObjectList(int capacity, byte unused) {
        this(capacity);
    }

    private ObjectList(int capacity) {
        // Capacity 0 is allowed, since grow turns length 0 into 1.
        this.items = new Object[capacity];
    }

    public final void add(Object object) {
        if (this.size >= this.items.length) {
            this.grow();
        }
        this.items[this.size] = object;
        ++this.size;
    }

    public final void clear() {
        for (int index = 0; index < this.size; ++index) {
            // Nulls the used slots so the list no longer references removed objects; the array
            // keeps its length.
            this.items[index] = null;
        }
        this.size = 0;
    }

    public final Object get(int index) {
        if (index >= 0 && index < this.size) {
            return this.items[index];
        }
        throw new IndexOutOfBoundsException();
    }

    public final int indexOf(Object item) {
        for (int index = 0; index < this.size; ++index) {
            // Matches through the stored element's equals, searching from the front, and returns
            // -1 when nothing matches.
            if (this.items[index].equals(item)) {
                return index;
            }
        }
        return -1;
    }

    public final boolean isEmpty() {
        if (this.size == 0) {
            return true;
        }
        return false;
    }

    public final Object removeAt(int index) {
        if (index < 0 || index >= this.size) {
            throw new IndexOutOfBoundsException();
        }
        Object out = this.items[index];
        ++index;
        while (index < this.size) {
            this.items[index - 1] = this.items[index];
            ++index;
        }
        --this.size;
        // The vacated last slot is cleared so the removed reference is not kept.
        this.items[this.size] = null;
        return out;
    }

    public final void grow() {
        int length;
        // Integer growth: 10 becomes 17, and 1 becomes 1 + 0, which the check below raises to 2.
        int other = (length = this.items.length) + length * 75 / 100;
        if (other == length) {
            other = length + 1;
        }
        Object[] newItems = new Object[other];
        System.arraycopy(this.items, 0, newItems, 0, this.size);
        this.items = newItems;
    }
};
