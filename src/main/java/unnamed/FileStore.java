package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Files in one folder, serving both stores the platform hands in. As CommandThread's blob store,
 * blob k is the file "k.blob", keys counting up from one past the highest found in the folder; as
 * PropertyStore's record store, record "name" is the file "name.rec". For example, after put of
 * two blobs into an empty folder it holds 1.blob and 2.blob, and save("PropertiesStore_v02", b)
 * adds PropertiesStore_v02.rec. Blob calls come from the cache worker, record calls from the
 * event thread.
 */
public final class FileStore implements DataBuffer {
    private final File folder;
    private long nextKey = 1L;
    private final ObjectList unsynced = new ObjectList();

    public FileStore(File folder) {
        this.folder = folder;
        folder.mkdirs();
        String[] names = folder.list();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].endsWith(".blob")) {
                try {
                    long key = Long.parseLong(names[i].substring(0, names[i].length() - 5));
                    this.nextKey = Math.max(this.nextKey, key + 1);
                } catch (NumberFormatException e) {
                    // not one of ours
                }
            }
        }
    }

    /**
     * Ready while the folder is there: one removed or never made leaves the store unusable.
     */
    @Override
    public final boolean isReady() {
        return this.folder.isDirectory();
    }

    /**
     * The blob's bytes, or null when it is missing or can't be read.
     */
    @Override
    public final byte[] get(long key) {
        return this.read(new File(this.folder, key + ".blob"));
    }

    /**
     * Stores data under a new key and returns it, or -1 when the file can't be written. The file
     * reaches the disk for sure at the next sync.
     */
    @Override
    public final long put(byte[] data) {
        File file = new File(this.folder, this.nextKey + ".blob");
        try {
            Files.write(file.toPath(), data);
        } catch (IOException e) {
            file.delete();
            return -1L;
        }
        this.unsynced.add(file);
        return this.nextKey++;
    }

    @Override
    public final void remove(long key) {
        new File(this.folder, key + ".blob").delete();
    }

    /**
     * Forces the blobs written since the last sync to the disk. One removed since then is skipped.
     */
    @Override
    public final void sync() {
        for (int i = 0; i < this.unsynced.size; i++) {
            try (FileChannel channel = FileChannel.open(((File) this.unsynced.get(i)).toPath(), StandardOpenOption.WRITE)) {
                channel.force(true);
            } catch (IOException e) {
                // removed before it was synced
            }
        }
        this.unsynced.clear();
    }

    /**
     * The worker stops: what it wrote goes to the disk.
     */
    @Override
    public final void close() {
        this.sync();
    }

    /**
     * The number of blobs in the folder.
     */
    @Override
    public final int count() {
        String[] names = this.folder.list();
        int count = 0;
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].endsWith(".blob")) count++;
        }
        return count;
    }

    @Override
    public final byte[] load(String name) {
        return this.read(new File(this.folder, name + ".rec"));
    }

    /**
     * Writes the buffer's remaining bytes (its position stays) as the record.
     */
    @Override
    public final boolean save(String name, DataBuffer buffer) {
        try {
            Files.write(new File(this.folder, name + ".rec").toPath(), buffer.toArray());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public final void delete(String name) {
        new File(this.folder, name + ".rec").delete();
    }

    private byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }
}
