/*
 * Declares every operation any class of the program may offer, each as a default method that
 * throws AbstractMethodError, so a class implements this one interface and overrides only the
 * members of its own role. A call to a member the receiver does not override still compiles and
 * fails only when it runs, so a caller must know the role behind the reference it holds. One name
 * may serve two roles: Component's reset repaints, and CacheEntry's and Component's getWidth and
 * getHeight give an image's size and a box's size. Blitter and ComponentInfo override none of
 * these members, so every one of them throws on those two.
 */
package unnamed;

/**
 * The one interface of the program: each class gives the members of its own role, and every
 * other member throws AbstractMethodError, as the VM does for a member a class does not give.
 */
public interface DataBuffer {
    // the byte buffer
    default boolean readBoolean() {
        // Component.readFrom reads its wire form through readShort, readByte and readInt in a
        // fixed field order, so a buffer passed there must override at least those three.
        throw new AbstractMethodError();
    }
    default byte readByte() {
        throw new AbstractMethodError();
    }
    default void readBytes(byte[] values) {
        throw new AbstractMethodError();
    }
    default void readBytes(byte[] values, int position, int length) {
        throw new AbstractMethodError();
    }
    default int readInt() {
        throw new AbstractMethodError();
    }
    default long readLong() {
        throw new AbstractMethodError();
    }
    default short readShort() {
        throw new AbstractMethodError();
    }
    default String readString() {
        throw new AbstractMethodError();
    }
    /**
     * The return types leave room for the unsigned ranges: a short holds 0..255 here, and
     * readUnsignedShort's int holds 0..65535.
     */
    default short readUnsignedByte() {
        throw new AbstractMethodError();
    }
    default int readUnsignedShort() {
        throw new AbstractMethodError();
    }
    default int getPosition() {
        throw new AbstractMethodError();
    }
    default void setPosition(int position) {
        throw new AbstractMethodError();
    }
    default void skip(int length) {
        throw new AbstractMethodError();
    }
    default int remaining() {
        throw new AbstractMethodError();
    }
    default int capacity() {
        throw new AbstractMethodError();
    }
    default void flip() {
        throw new AbstractMethodError();
    }
    /**
     * Component overrides this same signature with a repaint, so calling reset on a component
     * never touches any buffer position.
     */
    default void reset() {
        throw new AbstractMethodError();
    }
    default byte[] toArray() {
        throw new AbstractMethodError();
    }
    default byte[] getData() {
        throw new AbstractMethodError();
    }
    default void ensureCapacity(int extra) {
        throw new AbstractMethodError();
    }
    default void writeBoolean(boolean value) {
        throw new AbstractMethodError();
    }
    default void writeByte(byte value) {
        throw new AbstractMethodError();
    }
    default void writeBytes(byte[] values) {
        throw new AbstractMethodError();
    }
    default void writeBytes(byte[] values, int position, int length) {
        throw new AbstractMethodError();
    }
    default void writeInt(int value) {
        throw new AbstractMethodError();
    }
    default void writeLong(long value) {
        throw new AbstractMethodError();
    }
    default void writeShort(short value) {
        throw new AbstractMethodError();
    }
    default void writeString(String value) {
        throw new AbstractMethodError();
    }
    default void copyFrom(DataBuffer source) {
        throw new AbstractMethodError();
    }
    default void copyFrom(DataBuffer source, int length) {
        throw new AbstractMethodError();
    }

    // the session
    default void writeHeader(byte type, DataBuffer buffer) {
        throw new AbstractMethodError();
    }
    default DataBuffer getHandler() {
        throw new AbstractMethodError();
    }
    default boolean hasHandler(int type) {
        throw new AbstractMethodError();
    }
    default boolean consumePending() {
        throw new AbstractMethodError();
    }
    default void registerHandlers(IntList list) {
        throw new AbstractMethodError();
    }
    default void handleMessage(int type, DataBuffer buffer) {
        throw new AbstractMethodError();
    }
    default void dispatch(int type, DataBuffer buffer) {
        throw new AbstractMethodError();
    }
    default void onConnecting() {
        throw new AbstractMethodError();
    }
    default void onConnected() {
        throw new AbstractMethodError();
    }
    default void onOffline() {
        throw new AbstractMethodError();
    }
    default void sendHandshake() {
        throw new AbstractMethodError();
    }
    default void requestStartPage() {
        throw new AbstractMethodError();
    }
    default void checkPeriodic() {
        throw new AbstractMethodError();
    }
    default void sendSampledReport(byte kind, int first, int second, boolean flag) {
        throw new AbstractMethodError();
    }
    default void tryNextStep(boolean queueDrained, boolean wasActive) {
        throw new AbstractMethodError();
    }
    default void resync() {
        throw new AbstractMethodError();
    }
    default int getLogLevel() {
        throw new AbstractMethodError();
    }
    default int getVersion() {
        throw new AbstractMethodError();
    }
    /**
     * The target of a timer Command gets onTimer with that command's id once it is due. A target
     * that does not override this throws only at that moment, not when the timer is scheduled.
     */
    default void onTimer(int id) {
        throw new AbstractMethodError();
    }
    default boolean handleCommand(byte command, DataBuffer buffer) {
        // It takes a DataBuffer, so it is an overload of Component's handleCommand(byte, byte[]),
        // not the same member, and a component does not answer calls made to it.
        throw new AbstractMethodError();
    }

    // logging
    default void logException(short code, String message, Throwable error) {
        // The parameters match Command's type 20 constructor (code, message, error). The level,
        // code, message and value of logValue match the Command constructor that takes a type
        // followed by those four.
        throw new AbstractMethodError();
    }
    default void logError(short level, short code) {
        throw new AbstractMethodError();
    }
    default void logMessage(short level, short code, String message) {
        throw new AbstractMethodError();
    }
    default void logValue(short level, short code, String message, long value) {
        throw new AbstractMethodError();
    }

    // the channels
    default void send(DataBuffer message) {
        throw new AbstractMethodError();
    }
    default void connect() {
        throw new AbstractMethodError();
    }
    default boolean isConnected() {
        throw new AbstractMethodError();
    }
    default boolean isReady() {
        throw new AbstractMethodError();
    }
    default void endSession() {
        throw new AbstractMethodError();
    }
    default void close() {
        throw new AbstractMethodError();
    }
    default void discard() {
        throw new AbstractMethodError();
    }
    default void signalWritable() {
        throw new AbstractMethodError();
    }
    default void finish() {
        throw new AbstractMethodError();
    }
    default void setEndpoint(String host, int port) {
        throw new AbstractMethodError();
    }
    default void setListener(ChannelListener listener) {
        throw new AbstractMethodError();
    }
    default ChannelListener getListener() {
        throw new AbstractMethodError();
    }

    // the event pump
    default int schedule(DataBuffer target, long delay) {
        // schedule returns an int, the same type removeQueued takes and Command keeps in id for a
        // timer.
        throw new AbstractMethodError();
    }
    default boolean removeQueued(int id) {
        throw new AbstractMethodError();
    }
    default void queueConnecting() {
        throw new AbstractMethodError();
    }
    default void queueOffline() {
        throw new AbstractMethodError();
    }
    default void queueConnected() {
        throw new AbstractMethodError();
    }
    /**
     * The two flags have the same names and order as tryNextStep's, and Command's two-flag
     * constructor (type 8) holds them as firstFlag and secondFlag.
     */
    default void queueNextStep(boolean queueDrained, boolean wasActive) {
        throw new AbstractMethodError();
    }
    default void queueCheckPeriodic() {
        throw new AbstractMethodError();
    }
    default void queueMessage(int type, DataBuffer source) {
        throw new AbstractMethodError();
    }
    /**
     * The four parameters line up with Command's type 51 constructor: key goes to longValue, data
     * to data, id to intValue and kind to byteValue.
     */
    default void queueData(long key, byte[] data, int id, byte kind) {
        throw new AbstractMethodError();
    }
    default void queueBlobMissing(long key, int id, byte kind) {
        throw new AbstractMethodError();
    }
    default void queueBlobStored(long key, int id, byte kind) {
        throw new AbstractMethodError();
    }
    default void queueBlobRemoved(long key, int id, byte kind) {
        throw new AbstractMethodError();
    }
    default void queueNotStored(int id, byte kind) {
        throw new AbstractMethodError();
    }
    default void queueSynced() {
        throw new AbstractMethodError();
    }
    default void queueStoreNotReady() {
        throw new AbstractMethodError();
    }
    /**
     * The parameters line up one to one with Command's six-number constructor (type 55). bytesRead
     * goes to intValue, bytesWritten to secondInt and readMillis to thirdInt. blocksRead goes to
     * code, blocksWritten to level and writeMillis to fourthInt.
     */
    default void queueBenchmark(int bytesRead, int bytesWritten, int readMillis, short blocksRead, short blocksWritten, int writeMillis) {
        throw new AbstractMethodError();
    }
    default void queueBlobCount(int count) {
        throw new AbstractMethodError();
    }
    default void hideNotify() {
        throw new AbstractMethodError();
    }

    // the platform
    default void init(DataBuffer logger, EventPump taskQueue) {
        throw new AbstractMethodError();
    }
    /**
     * Component overrides this with a Display2 result, which Java accepts only if Display2 is a
     * subtype of Display, so a component's display serves as both.
     */
    default Display getDisplay() {
        throw new AbstractMethodError();
    }
    default DataBuffer createScreen(GameSession session, EventPump taskQueue) {
        throw new AbstractMethodError();
    }
    default DataBuffer createCacheWorker(EventPump taskQueue, Display2 display, StreamSession resources) {
        throw new AbstractMethodError();
    }
    default java.io.InputStream getDefaultSettings() {
        throw new AbstractMethodError();
    }
    default String getPlatformName() {
        throw new AbstractMethodError();
    }
    default String getAppProperty(String name) {
        throw new AbstractMethodError();
    }
    default void openLink(String url, GameSession session) {
        throw new AbstractMethodError();
    }
    default void request(String url, boolean flag, GameSession session) {
        throw new AbstractMethodError();
    }
    default int checkCondition(String name, String expected) {
        throw new AbstractMethodError();
    }
    default void quit() {
        throw new AbstractMethodError();
    }
    default void onHotKey() {
        throw new AbstractMethodError();
    }
    default void record(int eventId, short first, int[] values, short second, byte kind, short third, long fourth) {
        throw new AbstractMethodError();
    }

    // the screen
    default void attach(Display2 display) {
        throw new AbstractMethodError();
    }
    default void activate() {
        throw new AbstractMethodError();
    }
    /**
     * CacheEntry overrides getWidth and getHeight with the size read from the SOF segment.
     * Component overrides them with the box size unpacked from its packed size field, and both
     * declare them final.
     */
    default int getWidth() {
        throw new AbstractMethodError();
    }
    default int getHeight() {
        throw new AbstractMethodError();
    }
    default boolean hasPointerEvents() {
        throw new AbstractMethodError();
    }
    default boolean decodeImage(byte[] data, int length, int width, int x, int y, int height, int[] pixels) {
        throw new AbstractMethodError();
    }
    default void renderFrame() {
        throw new AbstractMethodError();
    }

    // the native input box
    default void submit(String title, int maxLength, int constraints, String text, Command onSubmit, String label, Command onCancel) {
        // The two Commands are what the box hands back for a submit and for a cancel, and label is
        // the text shown with the box.
        throw new AbstractMethodError();
    }
    default void setText(String text) {
        throw new AbstractMethodError();
    }
    default String getInputText() {
        throw new AbstractMethodError();
    }

    // the viewfinder
    default void configure(boolean first, boolean second, short x, short y, short width, short height, Command onCapture) {
        throw new AbstractMethodError();
    }
    default void update(int id, String text, int value, Command first, Command second, Command third) {
        throw new AbstractMethodError();
    }
    default void setFlag(boolean flag) {
        throw new AbstractMethodError();
    }

    // storage
    default byte[] load(String name) {
        throw new AbstractMethodError();
    }
    default boolean save(String name, DataBuffer buffer) {
        throw new AbstractMethodError();
    }
    default void delete(String name) {
        throw new AbstractMethodError();
    }
    /**
     * put returns a long, the same type that get(long) and remove take as a key. get(int, byte)
     * looks an entry up by an id and kind pair instead, the pair that queueNotStored also carries.
     */
    default byte[] get(long key) {
        throw new AbstractMethodError();
    }
    default byte[] get(int id, byte kind) {
        throw new AbstractMethodError();
    }
    default long put(byte[] data) {
        throw new AbstractMethodError();
    }
    default void remove(long key) {
        throw new AbstractMethodError();
    }
    default void sync() {
        throw new AbstractMethodError();
    }
    default int count() {
        throw new AbstractMethodError();
    }

    // the cache worker
    default void requestBenchmark() {
        throw new AbstractMethodError();
    }
    default void shutdown() {
        throw new AbstractMethodError();
    }
    /**
     * Each request takes the same long key type as the storage get and remove. requestRemove also
     * takes a flags byte, and requestStore takes only an int.
     */
    default void requestRead(long key, int arg) {
        throw new AbstractMethodError();
    }
    default void requestRemove(long key, int arg, byte flags) {
        throw new AbstractMethodError();
    }
    default void requestStore(int arg) {
        throw new AbstractMethodError();
    }
    default void requestFlush() {
        throw new AbstractMethodError();
    }
    default void requestStatus() {
        throw new AbstractMethodError();
    }
    default void wakeUp() {
        throw new AbstractMethodError();
    }

    // the resources
    default Font getFont(int index) {
        // Component.getSource returns a display's resources typed as a DataBuffer. This pair is
        // what callers use through it: a Font by index, and a glyph's bytes by style and
        // character.
        throw new AbstractMethodError();
    }
    default byte[] getGlyph(int style, char c) {
        throw new AbstractMethodError();
    }

    // an image header
    default int getStart() {
        // CacheEntry overrides all three for a JPEG that lies inside a shared byte array. getEnd
        // stays 0 until readHeader has found a complete image.
        throw new AbstractMethodError();
    }
    default int getEnd() {
        throw new AbstractMethodError();
    }
    default byte[] getBytes() {
        throw new AbstractMethodError();
    }
}
