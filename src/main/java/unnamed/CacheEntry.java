package unnamed;

/**
 * Where a JPEG lies in a byte array and its size, found by walking its segments.
 */
final class CacheEntry implements DataBuffer {
    private final int start;
    private final byte[] bytes;
    private int end;
    private int width;
    private int height;

    private CacheEntry(int start, byte[] bytes) {
        this.start = start;
        this.bytes = bytes;
    }

    /**
     * An entry for the JPEG whose SOI marker is at bytes[start]; readHeader fills in the rest.
     */
    static CacheEntry create(int start, byte[] bytes) {
        return new CacheEntry(start, bytes);
    }

    /**
     * Walks the segments from SOI: the SOF gives width and height, the entropy-coded data after a
     * SOS runs to the next marker that is neither FF 00 nor RSTn, and end becomes the index of
     * the EOI's last byte: for FF D8 ... FF D9 at 0..99, end is 99. end stays 0 when the bytes
     * are not a whole JPEG.
     */
    static void readHeader(CacheEntry entry) {
        final byte[] data = entry.bytes;
        int pos = entry.start;
        if (data == null || pos + 1 >= data.length || data[pos] != -1 || data[pos + 1] != -40) {
            return;
        }
        pos += 2;
        while (pos + 1 < data.length && data[pos] == -1) {
            final int marker = data[pos + 1] & 0xFF;
            if (marker == 0xD9) {
                entry.end = pos + 1;
                return;
            }
            if (marker == 0xFF) {
                // a fill byte
                ++pos;
                continue;
            }
            if (pos + 3 >= data.length) {
                return;
            }
            final boolean sof = marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
            if (sof && pos + 8 < data.length) {
                entry.height = (data[pos + 5] & 0xFF) << 8 | data[pos + 6] & 0xFF;
                entry.width = (data[pos + 7] & 0xFF) << 8 | data[pos + 8] & 0xFF;
            }
            pos += 2 + ((data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF);
            if (marker == 0xDA) {
                while (pos + 1 < data.length && (data[pos] != -1 || data[pos + 1] == 0 || (data[pos + 1] & 0xF8) == 0xD0)) {
                    ++pos;
                }
            }
        }
    }

    public final int getStart() {
        return this.start;
    }

    public final int getEnd() {
        return this.end;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final byte[] getBytes() {
        return this.bytes;
    }
}
