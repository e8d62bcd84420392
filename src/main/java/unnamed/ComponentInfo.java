package unnamed;

/**
 * One colour component of the frame: what SOF and SOS say of it, and its MCU geometry.
 */
final class ComponentInfo implements DataBuffer {
    /** Its place in the frame, which is also its plane's index. */
    int index;
    short id;
    int hSamp;
    int vSamp;
    short quantIndex;
    /** The Huffman tables the scan selects for it. */
    int dcTable;
    int acTable;
    /** The last DC value decoded: each block's DC is a difference to it, reset to 0 at restarts. */
    int dcPred;
    /** Output pixels per block side (8). */
    int blockSize;
    /** Blocks across and down in one MCU (hSamp, vSamp), and their product. */
    int mcuWidth;
    int mcuHeight;
    int mcuBlocks;
    /** Plane columns one MCU covers: mcuWidth * blockSize. */
    int sampleWidth;
    /** Block rows per MCU row. */
    int verticalFactor;
    /**
     * Blocks across in the last MCU column and block rows in the last MCU row that hold image
     * samples: a 20 pixel wide 4:4:4 image has 3 MCU columns and lastColumnWidth 1.
     */
    int lastColumnWidth;
    int lastRowHeight;
    /** False skips the component's blocks when drawing. */
    boolean needed;
}
