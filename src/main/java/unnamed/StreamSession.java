package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The resources: fonts and glyphs, screen models, stored data and the persistent cache.
 *
 * Fonts (message 70) are kept whole for the session; a glyph is cut out of its font's coverage
 * bytes when first drawn and kept in a ResourceCache, whose nodes make one least-recently-used
 * list. Glyphs count against GameSession's free-memory estimate, and the least recently used go
 * when it runs short; an evicted glyph is cut again at its next use, so text always draws.
 *
 * Screen models (71) are kept in the persistent cache through the cache worker (CommandThread):
 * a model's blob is its 71 body, and an index blob lists the cached models (16-byte entries:
 * long blob key, int id, int revision; in memory as cacheIndex[0]), its own key kept under key 40
 * of the settings. At the start loadSources asks the worker how many blobs it holds, reads the
 * index, offers its models (by revision, in the handshake) and reads their bytes back. A model is
 * stored when the worker is next idle; the index is written again whenever a blob is stored or
 * removed, and takes over from the old one once it is synced. Worker results arrive on the event
 * thread as EventPump's resources calls; the worker's get runs on its own thread, hence the lock.
 */
public final class StreamSession implements DataBuffer {
    /** The free memory, by GameSession's estimate, that cutting a glyph must leave. */
    static final int MEMORY_RESERVE = 65536;
    /** The cache id of the index blob: the gateway's model ids are never -1. */
    static final int INDEX_ID = -1;
    /** The settings key that holds the index blob's key. */
    static final int INDEX_KEY = 40;

    final DataBuffer log;
    final GameSession session;
    Display2 sink;
    Display2 callback;
    final IntHashTable models = new IntHashTable();
    final DataBuffer[] cacheIndex = new DataBuffer[1];
    private final IntHashTable fonts = new IntHashTable();
    private final IntHashTable glyphSlots = new IntHashTable(LinkedNode.class);
    private LinkedNode newest;
    private LinkedNode oldest;
    private final IntHashTable stored = new IntHashTable();
    private DataBuffer consumer;
    private long pendingIndexKey = -1L;
    private boolean unsaved;

    /** A screen model: its revision and bytes. */
    static final class Model {
        int revision;
        /** null while it is being read back from the cache */
        byte[] data;
        /** the key of its blob in the cache, -1 while it has none */
        long key = -1L;
    }

    /** A font as sent: its metrics, its coverage bytes, where each char's start, its glyphs. */
    static final class Face {
        final Font font;
        final byte[] coverage;
        final int[] offsets;
        final ResourceCache glyphs;

        /** Char firstChar + i starts at offsets[i]: widths 2 and 3 at height 4 give 0 and 8. */
        Face(int height, int firstChar, byte[] widths, ResourceCache glyphs) {
            this.font = new Font(height, firstChar, widths);
            this.glyphs = glyphs;
            this.offsets = new int[widths.length];
            int offset = 0;
            for (int i = 0; i < widths.length; i++) {
                this.offsets[i] = offset;
                offset += (widths[i] & 0xFF) * height;
            }
            this.coverage = new byte[offset];
        }
    }

    StreamSession(DataBuffer log, GameSession session, GameSession unused, DataBuffer platform) {
        this.log = log;
        this.session = session;
    }

    /**
     * The stream's bytes up to its end (it is closed), or null for no stream.
     */
    static DataBuffer readStream(InputStream stream) throws IOException {
        if (stream == null) return null;
        try {
            DataBuffer out = new ByteBuffer(1024);
            byte[] chunk = new byte[1024];
            int length;
            while ((length = stream.read(chunk)) != -1) out.writeBytes(chunk, 0, length);
            out.flip();
            return out;
        } finally {
            stream.close();
        }
    }

    final Model getModel(int id) {
        return (Model) this.models.get(id);
    }

    /**
     * The model's bytes, or null when it isn't held or is still being read back (sink.onModel
     * tells when it arrives). Every cached model is read at loadSources, so touch asks nothing more.
     */
    final byte[] getModelData(int id, boolean touch) {
        Model model = this.getModel(id);
        return model == null ? null : model.data;
    }

    /**
     * The item under that id: the topmost one on screen, else a new one built from model id; null
     * when neither is there.
     */
    final CommandItem findItem(int id, boolean touch) {
        final int position = this.sink.positionOf(id);
        if (position >= 0) return this.sink.componentAt(position);
        byte[] data = this.getModelData(id, touch);
        if (data == null) return null;
        CommandItem item = new CommandItem(this.sink);
        item.readFrom(new ByteBuffer(data));
        return item;
    }

    /**
     * The stored data of that kind and id (message 72), or null.
     */
    final byte[] getData(int id, byte kind) {
        IntHashTable table = (IntHashTable) this.stored.get(kind);
        return table == null ? null : (byte[]) table.get(id);
    }

    final void evict(int kind, int id) {
        IntHashTable table = (IntHashTable) this.stored.get(kind);
        if (table != null) table.remove(id);
    }

    /**
     * Command 37, FLUSH_RESOURCE in CommandItem's command names: its byte and int name stored data
     * by kind and id, which is dropped.
     */
    final void flushResource(byte kind, int id) {
        this.evict(kind, id);
    }

    /**
     * The cache worker, or null when the platform has none: then nothing is cached.
     */
    final void setConsumer(DataBuffer consumer) {
        this.consumer = consumer;
    }

    /**
     * Offers what the cache holds. Before the index is read (at the start) the worker is asked for
     * its blob count, and queueBlobCount reads the index; once read, the models the index lists and
     * that aren't held are added by revision and their bytes are read back.
     */
    final synchronized void loadSources() {
        if (this.consumer == null) return;
        DataBuffer index = this.cacheIndex[0];
        if (index == null) {
            if (this.indexKey() != -1L) this.consumer.requestStatus();
            return;
        }
        while (index.remaining() >= 16) {
            long key = index.readLong();
            int id = index.readInt();
            int revision = index.readInt();
            if (this.models.get(id) == null) {
                Model model = new Model();
                model.revision = revision;
                model.key = key;
                this.models.put(id, model);
                this.consumer.requestRead(key, id);
            }
        }
    }

    /**
     * A new session: models, fonts, glyphs and stored data are forgotten; loadSources then offers
     * again what the cache holds.
     */
    final synchronized void resetState() {
        while (this.oldest != null) this.dropNode(this.oldest);
        this.models.clear();
        this.fonts.clear();
        this.stored.clear();
    }

    /**
     * Sends the storage figures (type 47): bytes read and written, read time, blocks read and
     * written, write time.
     */
    final void sendStorageFigures(int bytesRead, int bytesWritten, int readMillis, short blocksRead, short blocksWritten, int writeMillis) {
        DataBuffer buffer = new ByteBuffer(40);
        this.session.writeHeader((byte) 47, buffer);
        buffer.writeInt(bytesRead);
        buffer.writeInt(bytesWritten);
        buffer.writeInt(readMillis);
        buffer.writeShort(blocksRead);
        buffer.writeShort(blocksWritten);
        buffer.writeInt(writeMillis);
        this.session.getHandler().send(buffer);
    }

    /**
     * Links a glyph node in as the most recently used (every caller passes fresh true).
     */
    final void addNode(LinkedNode node, boolean fresh) {
        node.older = this.newest;
        node.newer = null;
        if (this.newest != null) this.newest.newer = node;
        else this.oldest = node;
        this.newest = node;
    }

    final void moveToFront(LinkedNode node) {
        if (node == this.newest) return;
        this.unlink(node);
        this.addNode(node, true);
    }

    public final Font getFont(int index) {
        Face face = (Face) this.fonts.get(index);
        return face == null ? null : face.font;
    }

    /**
     * The glyph of c in font style, cut from the font's coverage when not cached. Before it is
     * kept, least recently used glyphs go while the free-memory estimate would fall under
     * MEMORY_RESERVE: with 70000 bytes free, a 10-byte glyph fits, while with 65540 free, nodes
     * go until their given-back bytes lift it to 65546.
     */
    public final synchronized byte[] getGlyph(int style, char c) {
        Face face = (Face) this.fonts.get(style);
        if (face == null) return null;
        byte[] glyph = face.glyphs.getBytes(c);
        int index = c - face.font.firstChar;
        if (glyph == null && index >= 0 && index < face.font.widths.length) {
            int width = face.font.widths[index] & 0xFF;
            glyph = new byte[1 + width * face.font.height];
            glyph[0] = (byte) width;
            System.arraycopy(face.coverage, face.offsets[index], glyph, 1, glyph.length - 1);
            while (this.oldest != null && this.session.getFreeMemory() - glyph.length < MEMORY_RESERVE) {
                this.dropNode(this.oldest);
            }
            face.glyphs.putBytes(c, glyph);
            this.session.consumeMemory(glyph.length);
        }
        return glyph;
    }

    /**
     * What the worker stores for id (kind is always 1): the index, or the model's 71 body.
     */
    public final synchronized byte[] get(int id, byte kind) {
        if (id == INDEX_ID) return this.cacheIndex[0] == null ? null : this.cacheIndex[0].getData();
        Model model = this.getModel(id);
        if (model == null || model.data == null) return null;
        DataBuffer record = new ByteBuffer(12 + model.data.length);
        record.writeInt(id);
        record.writeInt(model.revision);
        record.writeInt(model.data.length);
        record.writeBytes(model.data);
        return record.getData();
    }

    public final void registerHandlers(IntList list) {
        list.add(70);
        list.add(71);
        list.add(72);
    }

    /**
     * 70 a font, 71 a screen model, 72 stored data (formats in README).
     */
    public final synchronized void handleMessage(int type, DataBuffer buffer) {
        if (type == 70) {
            int index = buffer.readUnsignedByte();
            int height = buffer.readUnsignedByte();
            int firstChar = buffer.readUnsignedShort();
            byte[] widths = new byte[buffer.readUnsignedShort()];
            buffer.readBytes(widths);
            Face face = new Face(height, firstChar, widths, new ResourceCache(this, index, this.glyphSlots));
            buffer.readBytes(face.coverage);
            // The old font's glyphs (their keys' upper 16 bits are the index) go with it.
            LinkedNode node = this.oldest;
            while (node != null) {
                LinkedNode next = node.newer;
                if (node.key >>> 16 == index) this.dropNode(node);
                node = next;
            }
            this.fonts.put(index, face);
            this.callback.repaint();
        } else if (type == 71) {
            int id = buffer.readInt();
            Model model = new Model();
            model.revision = buffer.readInt();
            model.data = new byte[buffer.readInt()];
            buffer.readBytes(model.data);
            Model old = (Model) this.models.put(id, model);
            if (this.consumer != null) {
                if (old != null && old.key != -1L) this.consumer.requestRemove(old.key, id, (byte) 1);
                this.consumer.requestStore(id);
                this.consumer.wakeUp();
            }
            this.sink.onModel(id);
        } else if (type == 72) {
            byte kind = buffer.readByte();
            int id = buffer.readInt();
            byte[] data = new byte[buffer.readInt()];
            buffer.readBytes(data);
            IntHashTable table = (IntHashTable) this.stored.get(kind);
            if (table == null) this.stored.put(kind, table = new IntHashTable());
            table.put(id, data);
        }
    }

    /**
     * A blob was read (201). The index is taken at once; a model's record must name the id and
     * revision the index gave and hold exactly its length of bytes, or it is dropped and removed.
     */
    public final synchronized void queueData(long key, byte[] data, int id, byte kind) {
        if (id == INDEX_ID) {
            if (this.cacheIndex[0] == null) this.indexRead(new ByteBuffer(data));
            return;
        }
        Model model = this.getModel(id);
        if (model == null || model.key != key || model.data != null) return;
        try {
            DataBuffer record = new ByteBuffer(data);
            if (record.readInt() != id || record.readInt() != model.revision || record.readInt() != record.remaining()) {
                throw new IllegalStateException("bad cache record " + key);
            }
            model.data = record.toArray();
            this.sink.onModel(id);
        } catch (Exception e) {
            this.log.logException((short) 130, null, e);
            this.models.remove(id);
            this.consumer.requestRemove(key, id, kind);
        }
    }

    /**
     * A blob to read was missing (201): a missing index counts as empty; a missing model is
     * dropped from what is offered.
     */
    public final synchronized void queueBlobMissing(long key, int id, byte kind) {
        if (id == INDEX_ID) {
            if (this.cacheIndex[0] == null) this.indexRead(new ByteBuffer(0));
            return;
        }
        Model model = this.getModel(id);
        if (model != null && model.key == key && model.data == null) {
            this.models.remove(id);
            this.saveIndex();
        }
    }

    /**
     * A blob was stored (202). A new index waits for the sync (queueSynced); a model takes the key,
     * the blob it had before is removed, and a model gone meanwhile has its blob removed. Blobs
     * are stored in the order asked, so the later one holds the newer bytes.
     */
    public final synchronized void queueBlobStored(long key, int id, byte kind) {
        if (id == INDEX_ID) {
            if (this.pendingIndexKey != -1L) this.consumer.requestRemove(this.pendingIndexKey, id, kind);
            this.pendingIndexKey = key;
            this.consumer.requestFlush();
            return;
        }
        Model model = this.getModel(id);
        if (model == null || model.data == null) {
            this.consumer.requestRemove(key, id, kind);
            return;
        }
        if (model.key != -1L) this.consumer.requestRemove(model.key, id, kind);
        model.key = key;
        this.saveIndex();
    }

    /**
     * A blob was removed (203): the index is written again without it.
     */
    public final synchronized void queueBlobRemoved(long key, int id, byte kind) {
        if (id != INDEX_ID) this.saveIndex();
    }

    /**
     * A blob could not be stored (202): the model stays in memory only.
     */
    public final void queueNotStored(int id, byte kind) {
        this.log.logValue((short) 2, (short) 131, "not cached", id);
    }

    /**
     * The store synced (204): a new index is on the disk, so it takes over and the old one goes.
     */
    public final synchronized void queueSynced() {
        if (this.pendingIndexKey == -1L) return;
        long old = this.indexKey();
        this.sink.store.setLong(INDEX_KEY, this.pendingIndexKey);
        this.pendingIndexKey = -1L;
        if (old != -1L) this.consumer.requestRemove(old, INDEX_ID, (byte) 1);
    }

    /**
     * The store is not ready: nothing in it can be reached, so no blob keys are kept, and models
     * still waiting for their bytes are dropped.
     */
    public final synchronized void queueStoreNotReady() {
        int[] ids = this.models.keys();
        for (int i = 0; i < ids.length; i++) {
            Model model = this.getModel(ids[i]);
            if (model.data == null) this.models.remove(ids[i]);
            else model.key = -1L;
        }
        this.cacheIndex[0] = new ByteBuffer(0);
        this.pendingIndexKey = -1L;
    }

    /**
     * The storage benchmark's figures (206), sent on to the gateway.
     */
    public final void queueBenchmark(int bytesRead, int bytesWritten, int readMillis, short blocksRead, short blocksWritten, int writeMillis) {
        this.sendStorageFigures(bytesRead, bytesWritten, readMillis, blocksRead, blocksWritten, writeMillis);
    }

    /**
     * The store's blob count (207), asked at the start: an empty store holds no index.
     */
    public final synchronized void queueBlobCount(int count) {
        if (this.cacheIndex[0] != null) return;
        if (count > 0) this.consumer.requestRead(this.indexKey(), INDEX_ID);
        else this.indexRead(new ByteBuffer(0));
    }

    /**
     * The index as read at the start: its models are offered, and an index written meanwhile
     * (saveIndex waits for this one) is written now.
     */
    private void indexRead(DataBuffer index) {
        this.cacheIndex[0] = index;
        this.loadSources();
        if (this.unsaved) this.saveIndex();
    }

    /**
     * Writes the index of the models that have blobs as cacheIndex[0] and asks the worker to
     * store it. While the last index is still to be read, it waits for it (indexRead).
     */
    private void saveIndex() {
        if (this.consumer == null) return;
        this.unsaved = this.cacheIndex[0] == null && this.indexKey() != -1L;
        if (this.unsaved) return;
        int[] ids = this.models.keys();
        int count = 0;
        for (int i = 0; i < ids.length; i++) {
            if (this.getModel(ids[i]).key != -1L) count++;
        }
        DataBuffer index = new ByteBuffer(count * 16);
        for (int i = 0; i < ids.length; i++) {
            Model model = this.getModel(ids[i]);
            if (model.key != -1L) {
                index.writeLong(model.key);
                index.writeInt(ids[i]);
                index.writeInt(model.revision);
            }
        }
        index.flip();
        this.cacheIndex[0] = index;
        this.consumer.requestStore(INDEX_ID);
        this.consumer.wakeUp();
    }

    private long indexKey() {
        Long key = this.sink.store.getLong(INDEX_KEY);
        return key == null ? -1L : key.longValue();
    }

    private void unlink(LinkedNode node) {
        if (node.newer != null) node.newer.older = node.older;
        else this.newest = node.older;
        if (node.older != null) node.older.newer = node.newer;
        else this.oldest = node.newer;
    }

    /**
     * Evicts a glyph: out of the list and its cache, its bytes given back to the estimate.
     */
    private void dropNode(LinkedNode node) {
        this.unlink(node);
        this.glyphSlots.remove(node.key);
        this.session.consumeMemory(-((byte[]) node.value).length);
    }
}
