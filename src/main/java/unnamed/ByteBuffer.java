/*
 * Growable big-endian byte buffer that writes primitives and length-prefixed strings into one
 * backing array and reads them back. Reads and writes share a single position cursor bounded by
 * limit. Every write first calls ensureCapacity to enlarge the array. Every read checks limit -
 * position and throws IllegalStateException("underflow") when too few bytes remain. The usual
 * order is to write, flip so the written bytes are readable from 0, then read; reset rewinds to 0
 * with limit at full capacity for reuse. Strings carry an unsigned 16-bit byte count followed by a
 * UTF-8-style encoding of one to three bytes per char.
 */
package unnamed;

public final class ByteBuffer
    implements DataBuffer
{
    /**
     * Backing array, public and replaced by a new array whenever ensureCapacity grows, so a
     * reference taken earlier through getData no longer sees later writes after growth.
     */
    public byte[] data;
    /**
     * Index of the next byte to read or write; setPosition keeps it within 0 through limit.
     */
    public int position = 0;
    /**
     * End of the readable or writable region; it starts at the array length and flip lowers it to
     * the number of bytes written.
     */
    public int limit;

    public ByteBuffer() {
        // Default capacity of 20 bytes; writes grow it as needed.
        this(20);
    }
    public ByteBuffer(int capacity) {
        this(new byte[capacity]);
    }
    /**
     * Wraps the given array itself without copying, with every byte available from position 0.
     */
    public ByteBuffer(byte[] bytes) {
        this.data = bytes;
        this.limit = this.data.length;
    }
    public static String orEmpty(String str) {
        if (str == null) {
            return "";
        }
        return str;
    }
    /**
     * Reads a big-endian signed short from the first two array elements; the low byte is masked so
     * its sign bit does not spread, so bytes 0x01, 0xFF give 511.
     */
    public static short decodeShort(byte[] bytes) {
        return (short)(bytes[0] << 8 | bytes[1] & 0xFF);
    }

    @Override
    public final byte[] getData() {
        return this.data;
    }
    @Override
    public final int capacity() {
        return this.data.length;
    }
    @Override
    public final void reset() {
        // Rewinds for rewriting; the existing contents stay in the array until overwritten.
        this.position = 0;
        this.limit = this.data.length;
    }
    @Override
    public final void ensureCapacity(int extra) {
        int desired;
        // Grows only when position + extra passes the array length, to the larger of that need and
        // 1.75 times the old length: length 20, position 18, extra 4 gives max(22, 35) = 35. The
        // old bytes are copied and limit moves to the new end, replacing any smaller limit left by
        // flip.
        if ((desired = this.position + extra) > this.data.length) {
            int newCapacity = Math.max(desired, this.data.length * 175 / 100);
            byte[] previous = this.data;
            this.data = new byte[newCapacity];
            System.arraycopy(previous, 0, this.data, 0, previous.length);
            this.limit = this.data.length;
        }
    }
    @Override
    public final void flip() {
        // Makes the bytes written so far readable: after writing one int from position 0, limit
        // becomes 4 and position 0.
        this.limit = this.position;
        this.position = 0;
    }

    @Override
    public final void readBytes(byte[] values) {
        this.readBytes(values, 0, values.length);
    }
    @Override
    public final void readBytes(byte[] values, int offset, int length) {
        // Throws before copying anything when fewer than length bytes remain; otherwise copies
        // into values from offset and advances.
        if (this.limit - this.position >= length) {
            System.arraycopy(this.data, this.position, values, offset, length);
            this.skip(length);
            return;
        }
        throw new IllegalStateException("underflow");
    }
    @Override
    public final boolean readBoolean() {
        if (this.limit - this.position > 0) {
            if (this.data[this.position++] != 0) {
                return true;
            }
            return false;
        }
        throw new IllegalStateException("underflow");
    }
    @Override
    public final byte readByte() {
        if (this.limit - this.position > 0) {
            return this.data[this.position++];
        }
        throw new IllegalStateException("underflow");
    }
    @Override
    public final int readInt() {
        if (this.limit - this.position >= 4) {
            // Assembles four bytes most significant first, and only the top byte keeps its sign:
            // 0x00 0x00 0x01 0x02 gives 258 and four 0xFF bytes give -1.
            return this.data[this.position++] << 24 | (this.data[this.position++] & 255) << 16 | (this.data[this.position++] & 255) << 8 | this.data[this.position++] & 255;
        }
        throw new IllegalStateException("underflow");
    }
    @Override
    public final long readLong() {
        if (this.limit - this.position >= 8) {
            long high = this.readInt();
            // The low half is masked to 32 bits; a negative low int would otherwise sign-extend
            // and overwrite the high half.
            return high << 32 | this.readInt() & 0xFFFFFFFFL;
        }
        throw new IllegalStateException("underflow");
    }
    @Override
    public final short readShort() {
        if (this.limit - this.position >= 2) {
            return (short)(this.data[this.position++] << 8 | this.data[this.position++] & 255);
        }
        throw new IllegalStateException("underflow");
    }
    public final String readString() {
        int length;
        DataBuffer source = this;
        // The prefix counts encoded bytes, not chars, and is checked against the bytes left before
        // any decoding.
        if ((length = source.readUnsignedShort()) > source.remaining()) {
            throw new IllegalStateException("underflow");
        }
        if (length != 0) {
            if (source instanceof ByteBuffer) {
                ByteBuffer buffer = (ByteBuffer)source;
                // Decodes in place from the backing array at the current position with no
                // intermediate copy.
                String str = ByteBuffer.decodeString(buffer.data, buffer.position, length);
                buffer.skip(length);
                return str;
            }
            byte[] buffer = new byte[length];
            source.readBytes(buffer);
            return ByteBuffer.decodeString(buffer, 0, buffer.length);
        }
        return "";
    }
    @Override
    public final short readUnsignedByte() {
        if (this.limit - this.position > 0) {
            // Masks to 0..255 and widens to short so byte values above 127 stay positive.
            return (short)(this.data[this.position++] & 255);
        }
        throw new IllegalStateException("underflow");
    }
    @Override
    public final int readUnsignedShort() {
        if (this.limit - this.position >= 2) {
            // Returns 0..65535; bytes 0xFF 0xFE give 65534.
            return (this.data[this.position++] << 8 | this.data[this.position++] & 255) & 65535;
        }
        throw new IllegalStateException("underflow");
    }
    @Override
    public final int getPosition() {
        return this.position;
    }
    @Override
    public final void setPosition(int position) {
        // Accepts 0 through limit inclusive; a position equal to limit leaves nothing to read.
        if (position >= 0 && position <= this.limit) {
            this.position = position;
            return;
        }
        throw new IllegalArgumentException("Illegal position");
    }
    @Override
    public final void writeBytes(byte[] values) {
        this.writeBytes(values, 0, values.length);
    }
    @Override
    public final void copyFrom(DataBuffer src) {
        this.copyFrom(src, src.remaining());
    }
    @Override
    public final void copyFrom(DataBuffer source, int length) {
        // Moves at most what the source still holds: asking for 10 bytes from a source with 4
        // remaining copies 4, and the source position advances by the same count.
        int toCopy = Math.min(length, source.remaining());
        if (source instanceof ByteBuffer) {
            ByteBuffer src = (ByteBuffer)source;
            this.writeBytes(src.data, src.position, toCopy);
            src.skip(toCopy);
            return;
        }
        byte[] values = new byte[toCopy];
        source.readBytes(values);
        this.writeBytes(values);
    }
    @Override
    public final void writeBytes(byte[] values, int offset, int length) {
        // Growth happens first, so the overflow branch is reached only when limit sits below the
        // array end, as after flip; calling reset before writing again avoids it.
        this.ensureCapacity(length);
        if (this.limit - this.position >= length) {
            System.arraycopy(values, offset, this.data, this.position, length);
            this.skip(length);
            return;
        }
        throw new IllegalStateException("overflow");
    }
    @Override
    public final void writeBoolean(boolean value) {
        this.writeByte(value ? (byte) 1 : (byte) 0);
    }
    @Override
    public final void writeByte(byte value) {
        this.ensureCapacity(1);
        if (this.limit - this.position > 0) {
            this.data[this.position++] = value;
            return;
        }
        throw new IllegalStateException("overflow");
    }
    @Override
    public final void writeInt(int value) {
        this.ensureCapacity(4);
        if (this.limit - this.position >= 4) {
            // Stores the most significant byte first, the order readInt expects: 258 is written as
            // 0x00 0x00 0x01 0x02.
            this.data[this.position++] = (byte) (value >> 24);
            this.data[this.position++] = (byte) (value >> 16);
            this.data[this.position++] = (byte) (value >> 8);
            this.data[this.position++] = (byte) value;
            return;
        }
        throw new IllegalStateException("overflow");
    }
    @Override
    public final void writeLong(long value) {
        this.ensureCapacity(8);
        if (this.limit - this.position >= 8) {
            // Splits into high and low ints and writes each big-endian, the layout readLong
            // reassembles.
            int n = (int)(value >> 32);
            int n2 = (int)value;
            this.data[this.position++] = (byte) (n >> 24);
            this.data[this.position++] = (byte) (n >> 16);
            this.data[this.position++] = (byte) (n >> 8);
            this.data[this.position++] = (byte) n;
            this.data[this.position++] = (byte) (n2 >> 24);
            this.data[this.position++] = (byte) (n2 >> 16);
            this.data[this.position++] = (byte) (n2 >> 8);
            this.data[this.position++] = (byte) n2;
            return;
        }
        throw new IllegalStateException("overflow");
    }
    @Override
    public final void writeShort(short value) {
        this.ensureCapacity(2);
        if (this.limit - this.position >= 2) {
            this.data[this.position++] = (byte) (value >> 8);
            this.data[this.position++] = (byte) value;
            return;
        }
        throw new IllegalStateException("overflow");
    }
    @Override
    public final void writeString(String value) {
        // A null string is written as an empty one, a zero length prefix with no bytes.
        int length = value == null ? 0 : value.length();
        int index = 0;
        byte[] bytes = new byte[length << 2];	// Room for up to 4 bytes per char
        for (int i = 0; i < length && value != null; i++) {
            char ch;
            // Chars below 128 take one byte, below 2048 two bytes, and the rest three; each
            // surrogate half of a supplementary character falls in the three-byte range and is
            // encoded on its own. For example 'é' (233) becomes 0xC3 0xA9 with prefix 2.
            if ((ch = value.charAt(i)) >= 0 && ch < 128) {
                bytes[index++] = (byte)ch;
            } else if (ch > 127 && ch < 2048) {
                bytes[index++] = (byte)(ch >>> 6 | 192);
                bytes[index++] = (byte)(ch & 63 | 128);
            } else if (ch > 2047 && ch < 65536) {
                bytes[index++] = (byte)(ch >>> 12 | 224);
                bytes[index++] = (byte)(ch >>> 6 & 63 | 128);
                bytes[index++] = (byte)(ch & 63 | 128);
            } else if (ch > 65535 && ch < 1048575) {
                bytes[index++] = '?';
            }
        }
        // The limit applies to the encoded byte count, so 30000 three-byte chars (90000 bytes) are
        // rejected, and nothing is written when it throws.
        if (index <= 65535) {
            this.writeShort((short)index);
            this.writeBytes(bytes, 0, index);
            return;
        }
        throw new IllegalArgumentException("string too long");
    }

    @Override
    public final int remaining() {
        return this.limit - this.position;
    }
    @Override
    public final void skip(int length) {
        // ensureCapacity runs first, so skipping past the array end grows it with zero bytes; a
        // skip that stays inside the array but passes a lowered limit throws from setPosition.
        this.ensureCapacity(length);
        this.setPosition(this.position + length);
    }
    @Override
    public final byte[] toArray() {
        // Copies only the bytes from position to limit and leaves position unchanged, so after
        // flip it returns exactly the written bytes.
        byte[] out = new byte[this.remaining()];
        System.arraycopy(this.data, this.position, out, 0, this.remaining());
        return out;
    }
    private static String decodeString(byte[] bytes, int offset, int length) {
        char[] out = new char[length];
        int end = offset + length;
        int chars = 0;
        while (offset < end) {
            int value;
            // Reverses writeString: a clear top bit means one byte, a 110xxxxx lead starts two
            // bytes and 1110xxxx three. A 11110xxx lead skips its three continuation bytes and
            // yields '?', as does any other unexpected byte, so out never needs more chars than
            // there are input bytes.
            if (((value = bytes[offset++] & 255) & 128) == 0) {
                out[chars++] = (char)value;
                continue;
            }
            if ((value & 224) == 192) {
                out[chars++] = (char)((value & 31) << 6 | bytes[offset++] & 63);
                continue;
            }
            if ((value & 240) == 224) {
                out[chars++] = (char)((value & 15) << 12 | (bytes[offset++] & 63) << 6 | bytes[offset++] & 63);
                continue;
            }
            if ((value & 248) == 240) {
                offset += 3;
            }
            out[chars++] = '?';
        }
        // Only the chars produced are kept, since multi-byte sequences leave out shorter than
        // length.
        return new String(out, 0, chars);
    }
}
