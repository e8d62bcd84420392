package unnamed;

/**
 * One key and value of IntHashTable, chained through next within a bucket.
 */
class Entry {
    int key;
    Object value;
    Entry next;
}
