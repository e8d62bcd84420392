package unnamed;

/**
 * Turns a block of coefficients into 8x8 samples of its component's plane.
 */
final class Blitter implements DataBuffer {
    /**
     * COS[x * 8 + u] = C(u) / 2 * cos((2x + 1) * u * pi / 16), C(0) = 1 / sqrt(2), else 1: the
     * inverse DCT's weight of frequency u at position x.
     */
    private static final double[] COS = new double[64];
    private final double[] rows = new double[64];

    static {
        for (int x = 0; x < 8; ++x) {
            for (int u = 0; u < 8; ++u) {
                COS[x * 8 + u] = (u == 0 ? Math.sqrt(0.5) : 1.0) / 2 * Math.cos((2 * x + 1) * u * Math.PI / 16);
            }
        }
    }

    /**
     * Dequantises the block (natural order), takes its inverse DCT (rows, then columns), adds 128
     * and stores the clamped samples at plane[outY..outY+7][outX..outX+7]. A block with only DC
     * 8 and quantizer 2 gives samples 128 + 16 / 8 = 130.
     */
    final void blit(ImageCodec codec, ComponentInfo info, short[] block, byte[][] plane, int outY, int outX) {
        final int[] quant = codec.quantTables[info.quantIndex];
        final double[] rows = this.rows;
        for (int v = 0; v < 64; v += 8) {
            for (int x = 0; x < 8; ++x) {
                double sum = 0;
                for (int u = 0; u < 8; ++u) {
                    sum += block[v + u] * quant[v + u] * COS[x * 8 + u];
                }
                rows[v + x] = sum;
            }
        }
        for (int y = 0; y < 8; ++y) {
            final byte[] line = plane[outY + y];
            for (int x = 0; x < 8; ++x) {
                double sum = 0;
                for (int v = 0; v < 8; ++v) {
                    sum += rows[v * 8 + x] * COS[y * 8 + v];
                }
                line[outX + x] = codec.rangeLimit.table[384 + ((int) Math.round(sum) & 1023)];
            }
        }
    }
}
