package unnamed;

/**
 * The entropy decoder: reads the scan's bits from codec.data at codec.pos, one MCU per call.
 */
final class RowHook implements DataBuffer {
    private int bits;
    private int bitCount;
    /** MCUs until the next restart marker, when the image has a restart interval. */
    private int restartsLeft;

    final void start(ImageCodec codec) {
        this.bitCount = 0;
        this.restartsLeft = codec.restartInterval;
    }

    /**
     * Decodes one MCU into blocks, in scan order (all blocks of the first component, then the
     * next), each in natural order. With a restart interval of 2, every third MCU starts after an
     * RSTn marker, with the DC predictions back at 0.
     */
    final void decodeMcu(ImageCodec codec, short[][] blocks) {
        if (codec.restartInterval != 0) {
            if (this.restartsLeft == 0) {
                this.restart(codec);
            }
            --this.restartsLeft;
        }
        int index = 0;
        for (int i = 0; i < codec.scanComponentCount; ++i) {
            final ComponentInfo info = codec.scanComponents[i];
            final HuffmanTable dc = codec.dcTables[info.dcTable];
            final HuffmanTable ac = codec.acTables[info.acTable];
            for (int n = 0; n < info.mcuBlocks; ++n) {
                final short[] block = blocks[index++];
                info.dcPred += this.receiveExtend(codec, dc.decode(this, codec));
                block[0] = (short) info.dcPred;
                // Each AC symbol is a run of zeros (high 4 bits) and a value size; 0x00 ends the
                // block, 0xF0 skips 16 zeros.
                for (int k = 1; k < 64; ++k) {
                    final int symbol = ac.decode(this, codec);
                    final int size = symbol & 0xF;
                    if (size == 0) {
                        if (symbol != 0xF0) {
                            break;
                        }
                        k += 15;
                    } else {
                        k += symbol >> 4;
                        if (k > 63) {
                            throw new IllegalArgumentException("Bad AC run");
                        }
                        block[ZigZagOrder.order[k]] = (short) this.receiveExtend(codec, size);
                    }
                }
            }
        }
    }

    /**
     * Gives the next bit. A stuffed FF 00 is the data byte FF; at a marker or the end of the data
     * the bits are 0 and pos stays on the marker.
     */
    final int readBit(ImageCodec codec) {
        if (this.bitCount == 0) {
            final byte[] data = codec.data;
            final int pos = codec.pos;
            int value = 0;
            if (pos < data.length) {
                value = data[pos] & 0xFF;
                if (value != 0xFF) {
                    codec.pos = pos + 1;
                } else if (pos + 1 < data.length && data[pos + 1] == 0) {
                    codec.pos = pos + 2;
                } else {
                    value = 0;
                }
            }
            this.bits = value;
            this.bitCount = 8;
        }
        return this.bits >> --this.bitCount & 1;
    }

    /**
     * Reads size bits as a signed value: with size 3, 100..111 are 4..7 and 000..011 are -7..-4.
     */
    private int receiveExtend(ImageCodec codec, int size) {
        if (size == 0) {
            return 0;
        }
        int value = 0;
        for (int i = 0; i < size; ++i) {
            value = value << 1 | this.readBit(codec);
        }
        return value < 1 << size - 1 ? value - (1 << size) + 1 : value;
    }

    private void restart(ImageCodec codec) {
        // the bits left of the byte before the marker are padding
        this.bitCount = 0;
        codec.reader.readMarker(codec);
        if (codec.marker < 0xD0 || codec.marker > 0xD7) {
            throw new IllegalArgumentException("Bad restart marker");
        }
        for (int i = 0; i < codec.scanComponentCount; ++i) {
            codec.scanComponents[i].dcPred = 0;
        }
        this.restartsLeft = codec.restartInterval;
    }
}
