package unnamed;

/**
 * The baseline JPEG decoder: JpegHeaderReader reads the markers into its fields, RowRenderer
 * decodes one MCU row at a time into the component planes (through huffmanDecoder and blitter), and
 * each row is then turned into ARGB pixels. It takes 8 bit, 3 component, Huffman coded sequential
 * images whose one scan holds all three components, with any sampling (4:4:4, 4:2:2, 4:2:0...).
 */
final class ImageCodec implements DataBuffer {
    /** The image and the reading position in it. */
    byte[] data;
    int pos;
    /** The last marker read (0xD8 for SOI...). */
    int marker;
    int width;
    int height;
    final ComponentInfo[] components = new ComponentInfo[3];
    HuffmanTable[] dcTables;
    HuffmanTable[] acTables;
    /** Four tables of 64 quantizers in natural order. */
    int[][] quantTables;
    final ComponentInfo[] scanComponents = new ComponentInfo[4];
    int scanComponentCount;
    int scansSeen;
    boolean jfif;
    boolean adobe;
    /** The Adobe segment's colour transform: 0 means the components are R, G and B. */
    short transform;
    /** MCUs between restart markers (DRI), 0 for none. */
    int restartInterval;
    final DataBuffer logger;
    int mcuColumns;
    int mcuRows;
    /** The MCU row RowRenderer decodes next. */
    int mcuRow;
    int rowsDone;
    int blocksPerMcu;
    int componentCount;
    final Blitter blitter = new Blitter();
    /** The clamped samples: a colour value v at 256 + v, an inverse DCT output x at 384 + (x & 1023). */
    final ByteTable rangeLimit = new ByteTable();
    final RowHook huffmanDecoder = new RowHook();
    JpegHeaderReader reader;
    private final RowRenderer renderer = new RowRenderer();
    /** One MCU row of each component: planes[c][row][column]. */
    private byte[][][] planes;
    /** The largest sampling factors: an MCU is 8 * maxH by 8 * maxV pixels. */
    private int maxH;
    private int maxV;
    private int[] pixels;

    ImageCodec(DataBuffer logger) {
        this.logger = logger;
    }

    /**
     * The image's pixels, 0xFF000000 | rgb, width * height, row by row.
     */
    final int[] decodeInts(byte[] jpeg) {
        return this.decode(jpeg, 0, jpeg.length);
    }

    /**
     * Decodes a JPEG and draws it into the canvas, inside its clip. The only caller (the
     * diagnostics) passes data, 0, 0, 0, 0, 0, 0, false, 0, canvas, 1000: the whole array, drawn
     * at the canvas's top-left corner.
     *
     * @param data the bytes holding the image
     * @param offset where the image starts in data
     * @param length its length in bytes, 0 for the rest of data
     * @param x the canvas column where image column imageX goes
     * @param y the canvas row where image row imageY goes
     * @param imageX the image column drawn at x: 10 shows the image from its 11th column on
     * @param imageY the image row drawn at y
     * @param fill true fills the clip with background first
     * @param background the 0xRRGGBB fill colour
     * @param canvas where to draw
     * @param scale the size to draw at, in thousandths: only full size, 1000, is drawn
     * @return true once the image is drawn
     */
    final boolean decodeFrame(byte[] data, int offset, int length, int x, int y, int imageX, int imageY, boolean fill, int background, Canvas canvas, int scale) {
        if (scale != 1000) {
            throw new IllegalArgumentException("Unsupported scale");
        }
        final int[] image = this.decode(data, offset, length == 0 ? data.length - offset : length);
        if (fill) {
            canvas.fillRect(canvas.clipLeft, canvas.clipTop, canvas.clipRight - canvas.clipLeft, canvas.clipBottom - canvas.clipTop, background);
        }
        canvas.drawPixels(x - imageX, y - imageY, image, 0, this.width, this.height, false);
        return true;
    }

    /**
     * Reads the markers up to the first scan and decodes it. Refusals are
     * IllegalArgumentExceptions: progressive or arithmetic coding, lossless or hierarchical
     * frames, a scan before any SOF, bad segment lengths.
     */
    private int[] decode(byte[] bytes, int offset, int length) {
        if (offset != 0 || length != bytes.length) {
            final byte[] copy = new byte[length];
            System.arraycopy(bytes, offset, copy, 0, length);
            bytes = copy;
        }
        if (bytes.length < 2 || bytes[0] != -1 || bytes[1] != -40) {
            throw new IllegalArgumentException("Not a JPEG");
        }
        this.data = bytes;
        this.pos = 2;
        this.dcTables = new HuffmanTable[4];
        this.acTables = new HuffmanTable[4];
        this.quantTables = new int[4][64];
        this.scansSeen = 0;
        this.jfif = false;
        this.adobe = false;
        this.transform = 0;
        this.restartInterval = 0;
        this.reader = new JpegHeaderReader();
        while (true) {
            this.reader.readMarker(this);
            switch (this.marker) {
                case 0xC0:
                case 0xC1:
                    this.reader.readSof(this, false, false);
                    break;
                case 0xC2:
                    this.reader.readSof(this, true, false);
                    break;
                case 0xC9:
                    this.reader.readSof(this, false, true);
                    break;
                case 0xCA:
                    this.reader.readSof(this, true, true);
                    break;
                case 0xC3:
                case 0xC5:
                case 0xC6:
                case 0xC7:
                case 0xCB:
                case 0xCD:
                case 0xCE:
                case 0xCF:
                    throw new IllegalArgumentException("Unsupported SOF");
                case 0xC4:
                    JpegHeaderReader.readDht(this);
                    break;
                case 0xDB:
                    JpegHeaderReader.readDqt(this);
                    break;
                case 0xDD:
                    // DRI: length 4, then the interval
                    this.pos += 2;
                    this.restartInterval = (this.data[this.pos++] & 0xFF) << 8 | this.data[this.pos++] & 0xFF;
                    break;
                case 0xE0:
                case 0xEE:
                    JpegHeaderReader.readApp(this);
                    break;
                case 0xDA:
                    this.reader.readSos(this);
                    this.decodeScan();
                    return this.pixels;
                case 0xD9:
                    throw new IllegalArgumentException("No image");
                default:
                    JpegHeaderReader.skipSegment(this);
                    break;
            }
        }
    }

    /**
     * Sets up the MCU geometry and decodes the scan row by row. For 4:2:0 (Y 2x2, Cb and Cr 1x1)
     * an MCU is 16x16 pixels of 6 blocks; a 20x20 image has 2x2 MCUs, and in the last MCU column Y
     * has 1 block across (lastColumnWidth) and Cb 1.
     */
    private void decodeScan() {
        if (this.scanComponentCount != 3) {
            throw new IllegalArgumentException("Non-interleaved scan");
        }
        this.maxH = 1;
        this.maxV = 1;
        for (int i = 0; i < 3; ++i) {
            final ComponentInfo info = this.components[i];
            if (info.hSamp < 1 || info.hSamp > 4 || info.vSamp < 1 || info.vSamp > 4) {
                throw new IllegalArgumentException("Bad sampling");
            }
            this.maxH = Math.max(this.maxH, info.hSamp);
            this.maxV = Math.max(this.maxV, info.vSamp);
        }
        this.mcuColumns = (this.width + 8 * this.maxH - 1) / (8 * this.maxH);
        this.mcuRows = (this.height + 8 * this.maxV - 1) / (8 * this.maxV);
        this.blocksPerMcu = 0;
        this.planes = new byte[3][][];
        for (int i = 0; i < 3; ++i) {
            final ComponentInfo info = this.components[i];
            if (info.dcTable >= 4 || this.dcTables[info.dcTable] == null || info.acTable >= 4 || this.acTables[info.acTable] == null) {
                throw new IllegalArgumentException("Missing Huffman table");
            }
            this.dcTables[info.dcTable].build();
            this.acTables[info.acTable].build();
            info.blockSize = 8;
            info.mcuWidth = info.hSamp;
            info.mcuHeight = info.vSamp;
            info.mcuBlocks = info.hSamp * info.vSamp;
            info.sampleWidth = 8 * info.hSamp;
            info.verticalFactor = info.vSamp;
            info.needed = true;
            info.dcPred = 0;
            // blocks holding samples: the component is ceil(width * hSamp / maxH) samples wide
            final int across = ((this.width * info.hSamp + this.maxH - 1) / this.maxH + 7) / 8;
            final int down = ((this.height * info.vSamp + this.maxV - 1) / this.maxV + 7) / 8;
            info.lastColumnWidth = across - (this.mcuColumns - 1) * info.hSamp;
            info.lastRowHeight = down - (this.mcuRows - 1) * info.vSamp;
            this.blocksPerMcu += info.mcuBlocks;
            this.planes[i] = new byte[8 * info.vSamp][this.mcuColumns * info.sampleWidth];
        }
        if (this.blocksPerMcu > 10) {
            throw new IllegalArgumentException("Bad sampling");
        }
        this.componentCount = 3;
        this.mcuRow = 0;
        this.rowsDone = 0;
        this.pixels = new int[this.width * this.height];
        this.huffmanDecoder.start(this);
        this.renderer.updateRowStep(this);
        int state;
        do {
            state = this.renderer.render(this, this.planes);
            this.convertRow();
        } while (state == 3);
    }

    /**
     * Turns the MCU row just decoded into pixels, taking each component's nearest sample (in
     * 4:2:0 one Cb sample serves 2x2 pixels), from YCbCr as JFIF defines it, or as R, G, B when
     * the Adobe transform is 0. Y 128, Cb 128, Cr 228 gives red 128 + 1.402 * 100 = 268 → 255.
     */
    private void convertRow() {
        final int top = (this.mcuRow - 1) * 8 * this.maxV;
        final int bottom = Math.min(this.height, top + 8 * this.maxV);
        final ComponentInfo c0 = this.components[0];
        final ComponentInfo c1 = this.components[1];
        final ComponentInfo c2 = this.components[2];
        final boolean rgb = this.adobe && this.transform == 0;
        final byte[] limit = this.rangeLimit.table;
        for (int y = top; y < bottom; ++y) {
            final byte[] row0 = this.planes[0][(y - top) * c0.vSamp / this.maxV];
            final byte[] row1 = this.planes[1][(y - top) * c1.vSamp / this.maxV];
            final byte[] row2 = this.planes[2][(y - top) * c2.vSamp / this.maxV];
            int out = y * this.width;
            for (int x = 0; x < this.width; ++x) {
                final int a = row0[x * c0.hSamp / this.maxH] & 0xFF;
                final int b = row1[x * c1.hSamp / this.maxH] & 0xFF;
                final int c = row2[x * c2.hSamp / this.maxH] & 0xFF;
                if (rgb) {
                    this.pixels[out++] = 0xFF000000 | a << 16 | b << 8 | c;
                } else {
                    // 16 bit fixed point: 91881 = 1.402 * 65536
                    final int cb = b - 128;
                    final int cr = c - 128;
                    final int red = limit[256 + a + (91881 * cr + 32768 >> 16)] & 0xFF;
                    final int green = limit[256 + a - (22554 * cb + 46802 * cr - 32768 >> 16)] & 0xFF;
                    final int blue = limit[256 + a + (116130 * cb + 32768 >> 16)] & 0xFF;
                    this.pixels[out++] = 0xFF000000 | red << 16 | green << 8 | blue;
                }
            }
        }
    }

    /**
     * RowRenderer calls this after the last MCU row. The scan's data should end on the EOI marker
     * (FF D9); anything else (a truncated image, a second scan) is logged.
     */
    public final void finish() {
        if (this.pos + 1 >= this.data.length || this.data[this.pos] != -1 || this.data[this.pos + 1] != -39) {
            this.logger.logMessage((short) 3, (short) 90, "no EOI");
        }
    }
}
