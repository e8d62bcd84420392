/*
 * Growable list of primitive ints, with bounds-checked access limited to the first size slots of
 * the values array, which grows by 75 percent when full.
 */
package unnamed;

public final class IntList {

	/**
	 * Shared zero-length array for capacity 0; add replaces it before storing anything, so it is
	 * never written.
	 */
	private static final int[] emptyArray = new int[0];
	private int size;
	private int[] values;

	public IntList() {
		this(10);
	}

	/**
	 * The byte argument is ignored; only the capacity is passed on.
	 */
	public IntList(int capacity, byte unused) {
		this(capacity);
	}

	private IntList(int capacity) {
		this.values = capacity == 0 ? emptyArray : new int[capacity];
	}

	public final void add(int value) {
        if (this.size >= this.values.length) {
			long length = this.values.length;
			// Grows by 75 percent, computed in long so the product cannot overflow int: 10 becomes
			// 17, while 0 and 1 gain nothing from the division and are raised by one.
			long newLength = length + 75L * length / 100L;
			if (newLength == length) {
				++newLength;
			}

			if (newLength > 2147483647L) {
				throw new ArrayIndexOutOfBoundsException();
			}
			int[] newValues = new int[(int)newLength];
			System.arraycopy(this.values, 0, newValues, 0, this.size);
			this.values = newValues;
		}

		this.values[this.size++] = value;
	}

	public final void clear() {
        // Keeps the array and its old values; only the count is reset.
        this.size = 0;
	}

	public final int get(int index) {
        if (index >= 0 && index < this.size) {
            return this.values[index];
        } else {
            throw new IndexOutOfBoundsException();
        }
	}

	public final int indexOf(int value) {
        for (int index = 0; index < this.size; ++index) {
            if (this.values[index] == value) {
                return index;
            }
        }

		return -1;
	}

	public final int removeAt(int index) {
        if (index >= 0 && index < this.size) {
            int removed = this.values[index];
            // Shifts every later element one slot left, so removal costs time in proportion to the
            // elements after index.
            ++index;

            while (index < this.size) {
                this.values[index - 1] = this.values[index++];
            }

            --this.size;
            return removed;
        } else {
            throw new IndexOutOfBoundsException();
        }
	}

	public final int set(int index, int value) {
        if (index >= 0 && index < this.size) {
            int previous = this.values[index];
            this.values[index] = value;
            return previous;
        } else {
            throw new IndexOutOfBoundsException();
        }
	}

	public final int size() {
        return this.size;
	}
};
