/*
 * Stores byte arrays by char in a slot table that can be shared between caches, keeping each
 * cache's keys apart with its cacheId. Every hit and every new entry is reported to the owner
 * StreamSession, which keeps the nodes in a linked order.
 */
package unnamed;

public final class ResourceCache {
    private IntHashTable slots;
    private int cacheId;
    private StreamSession owner;

    public final byte[] getBytes(char c) {
        int key = slotKey(c);
        final LinkedNode node;
        if ((node = (LinkedNode) slots.getEntry(key)) == null) return null;
        // A hit moves the node to the front of the owner's list.
        owner.moveToFront(node);
        return (byte[]) node.value;
    }

    public final void putBytes(char c, byte[] value) {
        final int key = slotKey(c);
        final Entry entry;
        // A new key is registered with the owner through its node; an existing entry only has its
        // value replaced.
        if ((entry = (LinkedNode) slots.getEntry(key)) == null) {
            slots.put(key, value);
            final LinkedNode node = (LinkedNode) slots.getEntry(key);
            owner.addNode(node, true);
        } else entry.value = value;
    }

    ResourceCache(StreamSession owner, int cacheId, IntHashTable slots) {
        this.owner = owner;
        this.cacheId = cacheId;
        this.slots = slots;
    }

    private int slotKey(char c) {
        // Puts cacheId in the high 16 bits and the char in the low 16: cacheId 2 and 'A' (65) give
        // 131072 + 65 = 131137.
        return cacheId << 16 | c;
    }
}
