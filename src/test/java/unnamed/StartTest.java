package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
        final ChannelTest.Gateway gateway = new ChannelTest.Gateway(7700, 7780);
        try {
            final Main main = new Main(this.temporary.newFolder());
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
            gateway.stop();
        }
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
