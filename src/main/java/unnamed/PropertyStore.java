/*
 * Keeps properties of five value types (Long, String, Integer, String[], int[]) under numeric keys
 * and persists them as one binary record named PropertiesStore_v02 in storage. At construction the
 * stored record is read first. If it is missing, unreadable, or its name under key 26 differs from
 * the given name, stream entries and a legacy v01 record are read on top and the result is saved
 * at once. Setters write only changed values, mark the store dirty and try to save. Deferred mode
 * holds saves back until 1000 ms after the first unsaved change or until deferral is turned off.
 * Public access locks the properties table.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class PropertyStore implements DataBuffer {
    /**
     * Sentinel for type 5 entries; reading it removes the key instead of storing a value.
     */
    private static Object removedMarker = new Object();
    private boolean dirty;
    /**
     * Time of the first unsaved change, or Long.MIN_VALUE while nothing is pending.
     */
    private long dirtySince;
    private final DataBuffer errorLog;
    private final IntHashTable properties = new IntHashTable();
    private final DataBuffer storage;
    private boolean deferSave;

    /**
     * With no storage, saveIfDirty returns at once, so this store lives only in memory and starts
     * empty.
     */
    public PropertyStore(DataBuffer errorLog) {
        this.errorLog = errorLog;
        storage = null;
        setDirty(false);
        deferSave = false;
    }

    public PropertyStore(DataBuffer storage, InputStream stream, DataBuffer errorLog,
                         String name) {
        this.storage = storage;
        this.errorLog = errorLog;
        setDirty(false);
        deferSave = false;
        dirtySince = Long.MIN_VALUE;
        // The name check runs after the load, so it compares against the stored key 26. A partly
        // read record keeps the entries read before it failed.
        if (!loadStoredProperties(properties) ||
                (name != null && !name.equals(getString(26)))) {
            // Stream entries overwrite matching keys; whether reading the stream succeeded is not
            // checked.
            if (stream != null) readStream(properties, stream);
            loadLegacyProperties();
            if (name != null) setString(26, name);
            setDirty(true);
            // Deferral is off here, so the rebuilt table is written right away.
            saveIfDirty();
        }
    }

    /**
     * Reads entries until the buffer is empty; it returns true whenever it finishes, and read
     * errors propagate to the caller.
     */
    private static boolean readAll(IntHashTable table, DataBuffer buffer) {
        while (buffer.remaining() > 0) {
            readEntry(buffer, table);
        }
        return true;
    }

    /**
     * Each entry is a short key, a type byte and its payload, written from the last key to the
     * first; the return value is the number of bytes added. A String under key 26 gives two key
     * bytes, one type byte of 2, then writeString's encoding.
     */
    public static int writeProperties(DataBuffer out, PropertyStore store) {
        IntHashTable table = store.properties;
        int start = out.getPosition();
        final int[] keys;
        int length = (keys = table.keys()).length;
        while (--length >= 0) {
            out.writeShort((short) keys[length]);
            Object value;
            if ((value = table.get(keys[length])) instanceof Long) {
                out.writeByte((byte) 1);
                long longValue = ((Long) value).longValue();
                out.writeLong(longValue);
            } else if (value instanceof String) {
                out.writeByte((byte) 2);
                String text = (String) value;
                out.writeString(text);
            } else if (value instanceof Integer) {
                out.writeByte((byte) 3);
                int intValue = ((Integer) value).intValue();
                out.writeInt(intValue);
            } else if (value instanceof String[]) {
                out.writeByte((byte) 4);
                String[] strings = (String[]) value;
                // Array elements are written from the last index down, and readValue fills arrays
                // from the last index down too, so element order survives a round trip.
                out.writeShort((short) strings.length);
                int index = strings.length;
                while (--index >= 0) {
                    String text = strings[index];
                    out.writeString(text);
                }
            } else if (value instanceof int[]) {
                out.writeByte((byte) 6);
                final int[] ints;
                int index = (ints = (int[]) value).length;
                out.writeShort((short) index);
                index = ints.length;
                while (--index >= 0) {
                    int intValue = ints[index];
                    out.writeInt(intValue);
                }
            } else if (value == removedMarker) {
                // type 5 marks a removed key
                out.writeByte((byte) 5);
            }
        }
        return out.getPosition() - start;
    }

    /**
     * Returns null both when the key is absent and when it holds another type; the same holds for
     * the other getters.
     */
    public final Integer getInteger(int key) {
        IntHashTable lock;
        synchronized (lock = properties) {
            Object value;
            if (!((value = properties.get(key)) instanceof Integer))
                return null;
            return (Integer) value;
        }
    }

    public final int[] getIntArray(int key) {
        IntHashTable lock;
        synchronized (lock = properties) {
            Object value;
            if (!((value = properties.get(key)) instanceof int[]))
                return null;
            return (int[]) value;
        }
    }

    public final Long getLong(int key) {
        IntHashTable lock;
        synchronized (lock = properties) {
            Object value;
            if (!((value = properties.get(key)) instanceof Long))
                return null;
            return (Long) value;
        }
    }

    public final String getString(int key) {
        IntHashTable lock;
        synchronized (lock = properties) {
            Object value;
            if (!((value = properties.get(key)) instanceof String))
                return null;
            return (String) value;
        }
    }

    public final String[] getStringArray(int key) {
        IntHashTable lock;
        synchronized (lock = properties) {
            Object value;
            if (!((value = properties.get(key)) instanceof String[]))
                return null;
            return (String[]) value;
        }
    }

    /**
     * The seed is kept under key 35.
     */
    public final void setSeed(int seed) {
        synchronized (properties) {
            Integer current;
            // An equal seed leaves the table unchanged, but saveIfDirty still runs and may flush
            // an overdue deferred save.
            if ((current = getInteger(35)) == null ||
                    current.intValue() != seed)
                putValue(35, new Integer(seed));
            saveIfDirty();
        }
    }

    public final void setLong(int key, long value) {
        synchronized (properties) {
            Long current;
            if ((current = getLong(key)) == null || current.longValue() != value)
                putValue(key, new Long(value));
            saveIfDirty();
        }
    }

    public final void setString(int key, String value) {
        synchronized (properties) {
            String current;
            // An unchanged value is not rewritten; a null value compared with a missing key still
            // goes through putValue.
            if ((current = getString(key)) == null || !current.equals(value))
                putValue(key, value);
            saveIfDirty();
        }
    }

    public final void setDeferred(boolean deferSave) {
        synchronized (properties) {
            this.deferSave = deferSave;
            // Turning deferral off flushes any pending changes at once.
            if (!deferSave) saveIfDirty();
        }
    }

    public final void loadFrom(DataBuffer buffer) {
        synchronized (properties) {
            readAll(properties, buffer);
            // Marked dirty even if the buffer held no entries, so a save is always attempted.
            setDirty(true);
            saveIfDirty();
        }
    }

    private static void readEntry(DataBuffer buffer, IntHashTable table) {
        short key = buffer.readShort();
        Object value;
        // An unknown type byte yields null and the key is left as it was.
        if ((value = readValue(buffer)) != null) {
            if (value == removedMarker) table.remove(key);
            else table.put((int) key, value);
        }
    }

    private static Object readValue(DataBuffer buffer) {
        byte type;
        if ((type = buffer.readByte()) == 1) return new Long(buffer.readLong());
        else if (type == 2) return buffer.readString();
        else if (type == 3) return new Integer(buffer.readInt());
        else if (type == 4) {
            final String[] strings;
            int length = (strings = new String[buffer.readShort()]).length;
            while (--length >= 0) strings[length] = buffer.readString();
            return strings;
        } else if (type == 6) {
            final int[] ints;
            int length = (ints = new int[buffer.readShort()]).length;
            while (--length >= 0) ints[length] = buffer.readInt();
            return ints;
        } else if (type == 5) return removedMarker;
        return null;
    }

    private void loadLegacyProperties() {
        byte[] data;
        // The v01 record stores a string name and a typed value per entry; only five names are
        // kept, and other entries are read and discarded.
        if ((data = storage.load("PropertiesStore_v01")) == null) return;
        try {
            DataBuffer in = new ByteBuffer(data);
            while (in.remaining() > 0) {
                String legacyKey = in.readString();
                Object value = readValue(in);
                int id;
                // legacy string keys map to numeric keys 1..5
                if ((id = (legacyKey.equals("httpcont") ? 1 :
                        legacyKey.equals("bbext") ? 2 :
                                legacyKey.equals("cid") ? 3 :
                                        legacyKey.equals("flags") ? 4 :
                                                legacyKey.equals("platinf") ? 5 : -1))
                        != -1)
                    properties.put(id, value);
            }
        } catch (Exception e) {
            // Entries read before the error stay in the table.
            errorLog.logException((short) 118, null, e);
        }
    }

    private boolean readStream(IntHashTable table, InputStream stream) {
        try {
            DataBuffer in;
            if ((in = StreamSession.readStream(stream)) == null)
                return false;
            try {
                while (in.remaining() > 1) readEntry(in, table);
                return true;
            } catch (Exception e) {
                errorLog.logException((short) 119, null, e);
                return false;
            }
        } catch (IOException e) {
            errorLog.logException((short) 120, null, e);
            return false;
        }
    }

    private boolean loadStoredProperties(IntHashTable table) {
        byte[] data;
        if ((data = storage.load("PropertiesStore_v02")) != null) {
            try {
                return readAll(table, new ByteBuffer(data));
            } catch (Exception e) {
                // An unreadable record is deleted and false returned, which makes the constructor
                // rebuild and save a new one.
                storage.delete("PropertiesStore_v02");
                return false;
            }
        }
        return false;
    }

    private void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (dirty) {
            // Keeps the earliest change time: dirty at 0 ms and again at 700 ms still counts from
            // 0.
            if (dirtySince == Long.MIN_VALUE) dirtySince = System.currentTimeMillis();
        } else dirtySince = Long.MIN_VALUE;
    }

    private void putValue(int key, Object value) {
        properties.put(key, value);
        setDirty(true);
    }

    private void saveIfDirty() {
        // Nothing is written without storage or without pending changes.
        if ((storage == null) | !dirty) return;
        boolean flag = dirtySince != Long.MIN_VALUE &&
                System.currentTimeMillis() - dirtySince > 1000L;
        if (deferSave && !flag) return;
        // Any save that gets this far also ends deferred mode, so later changes are saved
        // immediately until setDeferred(true) is called again.
        deferSave = false;
        DataBuffer out;
        writeProperties(out = new ByteBuffer(), this);
        out.flip();
        flag = storage.save("PropertiesStore_v02", out);
        // A failed save leaves the store dirty with its original time, so the next call retries.
        if (flag) setDirty(false);
    }
}
