package unnamed;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.PaintEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * The screen: an AWT window of a phone's size showing Display2's pixels, the keyboard and mouse
 * handed to EventPump as a phone's keys and pointer, the native input box as a dialog, and the hot
 * key (Config.controller). Without a display (AWT headless, as in the tests) there is no window:
 * each frame is only kept in image.
 */
final class Screen implements DataBuffer, AWTEventListener {
    /** A key held this long is a long press (EventPump.queueHold): '0' held 1 s is one hold. */
    private static final long HOLD_MILLIS = 1000L;
    /** The text box constraint flag of a password: the text is shown as '*'. */
    private static final int PASSWORD = 0x10000;
    private final GameSession session;
    private final EventPump taskQueue;
    /** The phone's screen, 240 x 320: the frame last shown. */
    final BufferedImage image = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
    final Frame frame;
    private final java.awt.Canvas view;
    private Display2 display;
    private int heldKey;
    private int heldCode;
    private long pressTime;
    private boolean holdSent;
    private Dialog dialog;
    private TextField field;
    private Button ok;
    private int maxLength;
    /** The input box's text: what OK last took, or what setText last gave. */
    private String text = "";
    private Command onSubmit;
    private Command onCancel;

    Screen(GameSession session, EventPump taskQueue) {
        this.session = session;
        this.taskQueue = taskQueue;
        if (GraphicsEnvironment.isHeadless()) {
            this.frame = null;
            this.view = null;
            return;
        }
        this.frame = new Frame("Client");
        this.view = new java.awt.Canvas();
        this.view.setSize(this.image.getWidth(), this.image.getHeight());
        this.frame.add(this.view);
        this.frame.setResizable(false);
        this.frame.pack();
        // One listener for all: the view's keys, mouse and paints, the window's show and hide, and
        // the input box's buttons.
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK
                | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.PAINT_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK
                | AWTEvent.ACTION_EVENT_MASK);
    }

    /**
     * The phone's key code of an AWT key: the arrows up -1, down -2, left -3, right -4, Enter the
     * fire key -5, F1 and F2 the left and right soft keys -6 and -7, Backspace the clear key -8,
     * F3 the hot key -10, and the keypad's '0'..'9', '*' and '#' their char codes (48..57, 42,
     * 35). Any other key gives 0: the phone has none.
     */
    static int keyCode(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.VK_UP:
                return -1;
            case KeyEvent.VK_DOWN:
                return -2;
            case KeyEvent.VK_LEFT:
                return -3;
            case KeyEvent.VK_RIGHT:
                return -4;
            case KeyEvent.VK_ENTER:
                return Display2.KEY_FIRE;
            case KeyEvent.VK_F1:
                return Display2.KEY_LEFT_SOFT;
            case KeyEvent.VK_F2:
                return Display2.KEY_RIGHT_SOFT;
            case KeyEvent.VK_BACK_SPACE:
                return -8;
            case KeyEvent.VK_F3:
                return -10;
            default:
                final char c = event.getKeyChar();
                return "0123456789*#".indexOf(c) >= 0 ? c : 0;
        }
    }

    public final void eventDispatched(AWTEvent event) {
        final Object source = event.getSource();
        final int id = event.getID();
        if (source == this.view) {
            if (event instanceof KeyEvent) {
                this.key((KeyEvent) event);
            } else if (id == MouseEvent.MOUSE_PRESSED) {
                this.taskQueue.pointerPressed(((MouseEvent) event).getX(), ((MouseEvent) event).getY());
            } else if (id == MouseEvent.MOUSE_DRAGGED) {
                this.taskQueue.pointerDragged(((MouseEvent) event).getX(), ((MouseEvent) event).getY());
            } else if (id == MouseEvent.MOUSE_RELEASED) {
                this.taskQueue.pointerReleased(((MouseEvent) event).getX(), ((MouseEvent) event).getY());
            } else if (event instanceof PaintEvent) {
                // AWT clears the view when it paints it, after this listener: draw again after that.
                EventQueue.invokeLater(this::draw);
            }
        } else if (source == this.frame) {
            if (id == WindowEvent.WINDOW_OPENED || id == WindowEvent.WINDOW_DEICONIFIED) {
                this.show();
            } else if (id == WindowEvent.WINDOW_ICONIFIED) {
                // Hidden, the screen paints nothing; EventPump hands the hide on to
                // GameSession.hideNotify on its own thread.
                this.taskQueue.queueMute(true);
                this.taskQueue.hideNotify();
            } else if (id == WindowEvent.WINDOW_CLOSING) {
                // Closing the window ends the session as the gateway's exit command does.
                this.taskQueue.queueRunnable(this.session::flushErrors);
            }
        } else if (this.dialog != null && (id == ActionEvent.ACTION_PERFORMED || id == WindowEvent.WINDOW_CLOSING && source == this.dialog)) {
            // OK or Enter in the text submits; Cancel or closing the box cancels.
            this.closeBox(source == this.ok || source == this.field);
        }
    }

    /**
     * A phone's press, repeat and release: the first KEY_PRESSED of a key is keyPressed, the
     * repeated ones AWT sends while it is held are keyRepeated, plus one queueHold once it has been
     * held HOLD_MILLIS, and its KEY_RELEASED is resetKeyState.
     */
    private void key(KeyEvent event) {
        if (event.getID() == KeyEvent.KEY_PRESSED) {
            final long now = System.currentTimeMillis();
            if (this.heldKey != 0 && event.getKeyCode() == this.heldKey) {
                this.taskQueue.keyRepeated(this.heldCode);
                if (!this.holdSent && now - this.pressTime >= HOLD_MILLIS) {
                    this.holdSent = true;
                    this.taskQueue.queueHold(this.heldCode);
                }
                return;
            }
            final int code = keyCode(event);
            if (code != 0) {
                this.heldKey = event.getKeyCode();
                this.heldCode = code;
                this.pressTime = now;
                this.holdSent = false;
                this.taskQueue.keyPressed(code);
            }
        } else if (event.getID() == KeyEvent.KEY_RELEASED && event.getKeyCode() == this.heldKey) {
            this.heldKey = 0;
            this.taskQueue.resetKeyState();
        }
    }

    private void show() {
        this.taskQueue.queueMute(false);
        this.session.showNotify();
        this.taskQueue.showNotify();
    }

    private void draw() {
        final Graphics graphics = this.view.getGraphics();
        if (graphics != null) {
            synchronized (this.image) {
                graphics.drawImage(this.image, 0, 0, null);
            }
            graphics.dispose();
        }
    }

    private void closeBox(boolean submitted) {
        if (submitted) {
            final String text = this.field.getText();
            this.text = text.length() > this.maxLength ? text.substring(0, this.maxLength) : text;
        }
        this.dialog.dispose();
        this.dialog = null;
        this.view.requestFocus();
        this.taskQueue.submit(submitted ? this.onSubmit : this.onCancel);
    }

    public final void attach(Display2 display) {
        this.display = display;
    }

    /**
     * Shows the window; without one the screen counts as shown at once.
     */
    public final void activate() {
        if (this.frame == null) {
            this.show();
        } else if (!this.frame.isVisible()) {
            this.frame.setVisible(true);
            this.view.requestFocus();
        }
    }

    public final int getWidth() {
        return this.image.getWidth();
    }

    public final int getHeight() {
        return this.image.getHeight();
    }

    /** A window comes with a mouse. */
    public final boolean hasPointerEvents() {
        return this.frame != null;
    }

    /**
     * Decodes the image in data[0, length) and copies its area (x, y, width, height) into pixels,
     * width per row. False when the bytes are no image that javax.imageio reads.
     */
    public final boolean decodeImage(byte[] data, int length, int width, int x, int y, int height, int[] pixels) {
        try {
            final BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(data, 0, length));
            if (decoded == null) {
                return false;
            }
            decoded.getRGB(x, y, width, height, pixels, 0, width);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public final void renderFrame() {
        final Canvas canvas = this.display.canvas;
        synchronized (this.image) {
            this.image.setRGB(0, 0, canvas.width, canvas.height, canvas.pixels, 0, canvas.width);
        }
        if (this.view != null) {
            this.draw();
        }
    }

    /**
     * Opens the input box: a dialog with the text, an OK button named label and Cancel. OK (or
     * Enter) keeps the text, cut to maxLength ("abcdef" with 4 keeps "abcd"), and hands onSubmit
     * back to EventPump; Cancel or closing the box hands onCancel back and keeps the text as it was.
     * The held key is let go as its release would, since the box takes that release.
     */
    public final void submit(String title, int maxLength, int constraints, String text, Command onSubmit, String label, Command onCancel) {
        this.heldKey = 0;
        this.taskQueue.resetKeyState();
        if (this.dialog != null) {
            this.dialog.dispose();
        }
        this.maxLength = maxLength;
        this.onSubmit = onSubmit;
        this.onCancel = onCancel;
        this.dialog = new Dialog(this.frame, title, false);
        this.dialog.setLayout(new FlowLayout());
        this.field = new TextField(text, 20);
        this.field.setCaretPosition(this.field.getText().length());
        if ((constraints & PASSWORD) != 0) {
            this.field.setEchoChar('*');
        }
        this.ok = new Button(label);
        this.dialog.add(this.field);
        this.dialog.add(this.ok);
        this.dialog.add(new Button("Cancel"));
        this.dialog.pack();
        this.dialog.setLocationRelativeTo(this.frame);
        this.dialog.setVisible(true);
    }

    /** Sets the box's text, in the open box too. */
    public final void setText(String text) {
        this.text = text;
        if (this.dialog != null) {
            this.field.setText(text);
        }
    }

    public final String getInputText() {
        return this.text;
    }

    /** The hot key sends the client to the background, as a phone's does: the window is iconified. */
    public final void onHotKey() {
        if (this.frame != null) {
            this.frame.setExtendedState(Frame.ICONIFIED);
        }
    }
}
