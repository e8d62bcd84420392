package unnamed;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

/**
 * The start and the platform. main builds the platform objects and the session and starts it; as
 * the platform this hands the session its screen (Screen), display, cache worker, default
 * settings (defaults.bin), app properties (app.properties, each overridden by a system property of
 * the same name) and the desktop's browser. Settings and the cache are files in the settings
 * folder: -Dclient.home=DIR, else .thin-client in the user's home.
 */
public final class Main implements DataBuffer {
    private final File home;
    private final Properties properties = new Properties();
    private final Display display = new Display();
    private DataBuffer logger;
    Screen screen;

    Main(File home) throws IOException {
        this.home = home;
        final InputStream stream = Main.class.getResourceAsStream("/app.properties");
        try {
            this.properties.load(stream);
        } finally {
            stream.close();
        }
    }

    public static void main(String[] args) throws IOException {
        final String home = System.getProperty("client.home", new File(System.getProperty("user.home"), ".thin-client").getPath());
        new Main(new File(home)).start();
    }

    /**
     * Starts a session: its settings are records in the folder "settings" of the settings folder,
     * its cache in "cache"; the viewfinder and the address book are the stand-in
     * EntryScreenWindow. The window's show and hide reach the session through the screen.
     */
    final GameSession start() {
        // settings[2] "0": the hot key is -10 (F3) alone, and key 57 stays the digit 9.
        Config.settings = new String[] {"", "", "0"};
        final EntryScreenWindow devices = new EntryScreenWindow();
        final GameSession session = new GameSession(this, new FileStore(new File(this.home, "settings")), this, devices, devices);
        Config.controller = this.screen;
        session.start();
        return session;
    }

    public final void init(DataBuffer logger, EventPump taskQueue) {
        this.logger = logger;
    }

    public final Display getDisplay() {
        return this.display;
    }

    public final DataBuffer createScreen(GameSession session, EventPump taskQueue) {
        return this.screen = new Screen(session, taskQueue);
    }

    public final DataBuffer createCacheWorker(EventPump taskQueue, Display2 display, StreamSession resources) {
        return new CommandThread(this.logger, taskQueue, new FileStore(new File(this.home, "cache")), display, resources);
    }

    /** The default settings, in PropertyStore's entry format (README: platform). */
    public final InputStream getDefaultSettings() {
        return Main.class.getResourceAsStream("/defaults.bin");
    }

    /**
     * The system and machine, e.g. "Linux amd64". PropertyStore reads the defaults again, over the
     * stored settings, when this differs from the name it stored.
     */
    public final String getPlatformName() {
        return System.getProperty("os.name") + " " + System.getProperty("os.arch");
    }

    public final String getAppProperty(String name) {
        return System.getProperty(name, this.properties.getProperty(name));
    }

    /**
     * Opens the link on a thread of its own and answers onFinish(opened, false, failure) on the
     * session's event thread: the desktop's browser never needs the client to quit first.
     */
    public final void openLink(final String url, final GameSession session) {
        new Thread(() -> {
            try {
                final boolean opened = browse(url);
                session.getTaskQueue().queueRunnable(() -> session.onFinish(opened, false, null));
            } catch (Exception e) {
                session.getTaskQueue().queueRunnable(() -> session.onFinish(false, false, e));
            }
        }).start();
    }

    /**
     * Opens the URL on a thread of its own and answers onAuthDone(opened, quitAfter, failure) on the
     * session's event thread; quitAfter true makes the session quit after it.
     */
    public final void request(final String url, final boolean quitAfter, final GameSession session) {
        new Thread(() -> {
            try {
                final boolean opened = browse(url);
                session.getTaskQueue().queueRunnable(() -> session.onAuthDone(opened, quitAfter, null));
            } catch (Exception e) {
                session.getTaskQueue().queueRunnable(() -> session.onAuthDone(false, quitAfter, e));
            }
        }).start();
    }

    /**
     * Opens url in the desktop's browser. Without one (no desktop, AWT headless) it prints the URL
     * for the user and returns false.
     */
    private static boolean browse(String url) throws Exception {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            Desktop.getDesktop().browse(new URI(url));
            return true;
        }
        System.out.println("Open " + url);
        return false;
    }

    /**
     * Command 46 asks about an app property: 0 when property name has the value expected, 1 when
     * it has another value, 2 when it is not set. With the shipped app.properties ("sigid", "0")
     * gives 0 and ("sigid", "1") gives 1.
     */
    public final int checkCondition(String name, String expected) {
        final String value = this.getAppProperty(name);
        return value == null ? 2 : value.equals(expected) ? 0 : 1;
    }

    /**
     * Ends the program: the window closes and the process exits. Without a window (AWT headless,
     * the tests) nothing is closed: the session has already stopped its threads, so the process
     * ends by itself, and a test's goes on.
     */
    public final void quit() {
        if (this.screen.frame != null) {
            this.screen.frame.dispose();
            System.exit(0);
        }
    }
}
