package unnamed;

/**
 * Settings of the start: settings[2] nonzero makes key 57 the hot key as well as a normal key;
 * controller receives the hot key. Both are filled by the start before keys arrive.
 */
final class Config {
    static String[] settings;
    static DataBuffer controller;
}
