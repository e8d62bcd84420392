package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
    @Rule
    public final TemporaryFolder temporary = new TemporaryFolder();

    /** The client starts as Main does, headless, and shows the gateway stand-in's first screen. */
    @Test(timeout = 60000)
    public void startsAndShowsTheFirstScreen() throws Exception {
        final File home = this.temporary.newFolder();
        final Process gateway = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GatewayStub.java",
                "--port", "7700", "--http-port", "7780").redirectOutput(new File(home, "gateway.log")).redirectErrorStream(true).start();
        try {
            while (true) {
                assertTrue("the gateway stand-in ended, see " + home + "/gateway.log", gateway.isAlive());
                try (Socket probe = new Socket("127.0.0.1", 7700)) {
                    break;
                } catch (java.io.IOException notYet) {
                    Thread.sleep(200);
                }
            }
            final Main main = new Main(home);
            final GameSession session = main.start();
            try {
                // the stand-in's first screen paints white over the black background
                while (main.screen.image.getRGB(120, 160) != 0xFFFFFFFF) {
                    Thread.sleep(100);
                }
            } finally {
                session.getTaskQueue().running = false;
            }
        } finally {
            gateway.destroy();
        }
    }

    /** A first run starts from the shipped defaults; what it writes, the next run reads. */
    @Test
    public void settingsStartFromTheDefaultsAndOutliveARun() throws Exception {
        final File home = this.temporary.newFolder();
        final Main main = new Main(home);
        final PropertyStore first = new PropertyStore(new FileStore(new File(home, "settings")), main.getStorage(), null, main.getPlatformName());
        assertArrayEquals(new String[] {"127.0.0.1"}, first.getStringArray(29));
        assertArrayEquals(new int[] {7700}, first.getIntArray(30));
        assertArrayEquals(new String[] {"127.0.0.1"}, first.getStringArray(31));
        assertArrayEquals(new int[] {7780}, first.getIntArray(32));
        assertArrayEquals(new String[] {"application/octet-stream"}, first.getStringArray(14));
        assertEquals("http://127.0.0.1:7780/start", first.getString(15));
        first.setString(2, "stored");
        final PropertyStore next = new PropertyStore(new FileStore(new File(home, "settings")), main.getStorage(), null, main.getPlatformName());
        assertEquals("stored", next.getString(2));
        assertEquals(Integer.valueOf(1), next.getInteger(10));
    }

    /** App properties come from app.properties unless a system property overrides them; command 46 compares one. */
    @Test
    public void appPropertiesChooseConditions() throws Exception {
        final Main main = new Main(this.temporary.newFolder());
        assertEquals(0, main.checkCondition("sigid", "0"));
        assertEquals(1, main.checkCondition("sigid", "7"));
        assertEquals(2, main.checkCondition("noSuchProperty", "0"));
        System.setProperty("sigid", "7");
        try {
            assertEquals(0, main.checkCondition("sigid", "7"));
        } finally {
            System.clearProperty("sigid");
        }
    }

    /** Keys become the phone's codes; others are no key. */
    @Test
    public void keysMapToPhoneCodes() {
        final java.awt.Canvas view = new java.awt.Canvas();
        assertEquals(-1, Screen.keyCode(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED)));
        assertEquals(-5, Screen.keyCode(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n')));
        assertEquals(-7, Screen.keyCode(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED)));
        assertEquals('7', Screen.keyCode(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_NUMPAD7, '7')));
        assertEquals('*', Screen.keyCode(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, KeyEvent.SHIFT_DOWN_MASK, KeyEvent.VK_8, '*')));
        assertEquals(0, Screen.keyCode(new KeyEvent(view, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a')));
    }

    /** decodeImage copies an area of the decoded image into pixels, row by row; other bytes give false. */
    @Test
    public void decodesImages() throws Exception {
        final BufferedImage picture = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        picture.setRGB(2, 1, 0xFF0000);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        final byte[] data = out.toByteArray();
        final Screen screen = new Screen(null, null);
        final int[] pixels = new int[4];
        assertTrue(screen.decodeImage(data, data.length, 2, 1, 0, 2, pixels));
        assertEquals(0xFFFF0000, pixels[3]);
        assertFalse(screen.decodeImage(new byte[8], 8, 2, 0, 0, 2, pixels));
    }
}
