package unnamed;

/**
 * One DHT table: counts[n] codes of n bits (n = 1..16), whose symbols are in symbols in code
 * order. Codes are given in order, each length starting at (last code + 1) * 2: counts {0, 1, 2}
 * give the codes 0, 10, 11.
 */
final class HuffmanTable implements DataBuffer {
    final short[] counts = new short[17];
    final short[] symbols = new short[256];
    /** The largest code of each length, -1 when there is none. */
    private final int[] maxCode = new int[17];
    /** What to add to a code of each length to get its symbol's index. */
    private final int[] offset = new int[17];

    final void build() {
        int code = 0;
        int index = 0;
        for (int length = 1; length <= 16; ++length) {
            this.offset[length] = index - code;
            index += this.counts[length];
            code += this.counts[length];
            this.maxCode[length] = this.counts[length] == 0 ? -1 : code - 1;
            code <<= 1;
        }
    }

    /**
     * Reads one code bit by bit and gives its symbol.
     */
    final int decode(RowHook decoder, ImageCodec codec) {
        int code = 0;
        for (int length = 1; length <= 16; ++length) {
            code = code << 1 | decoder.readBit(codec);
            if (code <= this.maxCode[length]) {
                return this.symbols[this.offset[length] + code];
            }
        }
        throw new IllegalArgumentException("Bad Huffman code");
    }
}
