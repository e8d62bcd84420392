/*
 * Sends a buffer's bytes to the peer in chunks over a numbered channel. openChannel registers the
 * buffer, sends a type 59 header with the channel and its remaining byte count, then a first batch
 * of type 60 chunks. Each opcode 62 message asks for another batch on that channel. When the
 * buffer is drained the channel is dropped, and a data id recorded in channelDataIds for it is
 * evicted from resources.
 */
package unnamed;

public final class SubscriptionManager implements DataBuffer {
    private final StreamSession resources;
    public final DataBuffer transport;
    /**
     * Channel number to Integer id, evicted from resources once that channel's buffer is drained.
     */
    public final IntHashTable channelDataIds;
    /**
     * Channel number to the buffer still being sent on it.
     */
    public final IntHashTable activeChannels;

    public SubscriptionManager(DataBuffer transport, StreamSession resources) {
        this.transport = transport;
        this.resources = resources;
        activeChannels = new IntHashTable();
        channelDataIds = new IntHashTable();
    }

    public final void handleMessage(int opcode, DataBuffer buffer) {
        // The payload is channel, chunk count and chunk size. Unknown or finished channels are ignored.
        // A count byte above 127 reads as negative and sends nothing.
        if (opcode == 62) {
            short channel = buffer.readShort();
            byte count = buffer.readByte();
            short chunkSize = buffer.readShort();
            if (activeChannels.containsKey(channel))
                sendChunks(channel, (DataBuffer) activeChannels.get(channel),
                        count, chunkSize);
        }
    }

    public final void registerHandlers(IntList list) {
        // Opcode 62 is the only one this handler takes.
        list.add(62);
    }

    public final void clear() {
        // Drops every channel and id without sending anything or evicting resources.
        activeChannels.clear();
        channelDataIds.clear();
    }

    public final void openChannel(short channel, DataBuffer buffer, byte count, short chunkSize) {
        // Reusing a channel number replaces its earlier buffer.
        activeChannels.put(channel, buffer);
        DataBuffer header = new ByteBuffer();
        transport.writeHeader((byte) 59, header);
        header.writeShort(channel);
        // The length announced is what remains at this moment, before any chunk is taken.
        header.writeInt(buffer.remaining());
        transport.getHandler().send(header);
        // An empty buffer is dropped right after the header, with no chunk sent.
        sendChunks(channel, buffer, count, chunkSize);
    }

    private void sendChunks(short channel, DataBuffer buffer, int count, int chunkSize) {
        // A count of zero or less sends nothing; the loop also stops early once the buffer
        // empties.
        for (int i = 0; i < count &&
                buffer.remaining() > 0; i++) {
            DataBuffer chunk = new ByteBuffer();
            transport.writeHeader((byte) 60, chunk);
            chunk.writeShort(channel);
            // If each copy takes 1000 of 2500 bytes, a count of 2 sends two chunks and leaves 500,
            // so the channel stays registered for a later opcode 62.
            chunk.copyFrom(buffer, chunkSize);
            this.transport.getHandler().send(chunk);
        }
        // Once the buffer is drained, the channel is dropped and any pending count for it is
        // passed to the resources.
        if (buffer.remaining() <= 0) {
            activeChannels.remove(channel);
            Integer dataId;
            if ((dataId = (Integer) channelDataIds.remove(channel))
                    != null)
                this.resources.evict(1, dataId.intValue());
        }
    }
}
