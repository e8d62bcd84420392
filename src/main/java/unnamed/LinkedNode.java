package unnamed;

/**
 * An IntHashTable entry that is also a node of its owner's least-recently-used list.
 */
final class LinkedNode extends Entry {
    LinkedNode newer;
    LinkedNode older;
}
