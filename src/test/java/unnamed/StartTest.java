package unnamed;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StartTest {
    @Rule
    public final TemporaryFolder temporary = new TemporaryFolder();

    /** The client starts as Main does, headless, and shows the gateway stand-in's first screen. */
    @Test(timeout = 180000)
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
}
