package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The socket channel: one TCP connection to host:port. States: 0 idle or failed, 1 connecting, 2
 * connected, 3 paused (finish), 5 closing (endSession), 6 closed. Entering 1 starts the reader
 * thread, which opens the socket (then state 2 starts the writer) and hands each framed message
 * to dispatch; the writer sends what takeNext gives. A failure of the current connection ends it
 * in state 0 and is reported with queueNextStep, so the session retries or falls back to HTTP. A
 * pause (3) closes the socket too; connect opens a new one for the same session.
 */
public final class ReconnectHandler extends PacketChannel implements DataBuffer, Runnable
{
    // Allowed target states per current state, as bit masks: 0 -> 1 or 5, 1 -> 0, 2 or 5, 2 -> 0, 3
    // or 5, 3 -> 1, 5 -> 6. Entering 0, 3 or 6 closes the socket.
    private static final int[] TRANSITION_MASKS;
    private String host;
    private int port;
    private Socket socket;
    private volatile Thread reader;
    private volatile Thread writer;

    static {
        TRANSITION_MASKS = (new int[] { POWERS_OF_TWO[1] | POWERS_OF_TWO[5], POWERS_OF_TWO[0] | POWERS_OF_TWO[2] | POWERS_OF_TWO[5], POWERS_OF_TWO[0] | POWERS_OF_TWO[3] | POWERS_OF_TWO[5], POWERS_OF_TWO[1], 0, POWERS_OF_TWO[6], 0 });
    }

    public ReconnectHandler(final DataBuffer handler, final DataBuffer logger, final DataBuffer timer, final DataBuffer session,
                            final DataBuffer reporter, final Display display, final String host, final int port, final ChannelListener listener)
    {
        super(logger, reporter, session, handler, display, timer, listener);
        this.setEndpoint(host, port);
    }

    public final void connect()
    {
        this.transitionTo(1);
    }

    /**
     * A switch while connected (command 38) moves the session at once: the connection is closed
     * and one to the new endpoint opened, as HttpChannel's next exchange goes to its new address.
     */
    public final void setEndpoint(final String host, final int port)
    {
        synchronized (this.stateLock)
        {
            this.host = host;
            this.port = port;
            if (this.state == 2 && this.transitionTo(0))
            {
                this.transitionTo(1);
            }
        }
    }

    public final void run()
    {
        final Thread current = Thread.currentThread();
        if (current == this.reader)
        {
            this.connectAndRead(current);
        }
        else
        {
            this.writeAll(current);
        }
    }

    protected final boolean transitionTo(final int newState)
    {
        synchronized (this.stateLock)
        {
            if (newState == this.state || newState < 0 || newState >= ReconnectHandler.POWERS_OF_TWO.length || (ReconnectHandler.POWERS_OF_TWO[newState] & ReconnectHandler.TRANSITION_MASKS[this.state]) == 0x0)
            {
                return false;
            }
            this.state = newState;
            switch (newState)
            {
                case 1:
                {
                    (this.reader = new Thread(this)).start();
                    break;
                }
                case 2:
                {
                    this.handler.queueConnecting();
                    (this.writer = new Thread(this)).start();
                    this.handler.queueConnected();
                    // A new connection of a running session sends a 39 (the ack) and the messages
                    // the gateway has not acked yet first.
                    this.resendQueued();
                    break;
                }
                case 5:
                {
                    break;
                }
                default:
                {
                    this.stop();
                    break;
                }
            }
            return true;
        }
    }

    protected final long getTimeout()
    {
        return 5000L;
    }

    protected final boolean isOwnerThread(final Thread t)
    {
        return t == this.writer;
    }

    private void connectAndRead(final Thread current)
    {
        final Socket socket = new Socket();
        try
        {
            final InetSocketAddress address;
            synchronized (this.stateLock)
            {
                address = new InetSocketAddress(this.host, this.port);
            }
            // a connection not open within 20 s has failed
            final long started = System.currentTimeMillis();
            socket.connect(address, 20000);
            // the sampled report (68): kind 2, no bytes, milliseconds to connect, success
            this.reporter.sendSampledReport((byte) 2, 0, (int) (System.currentTimeMillis() - started), true);
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            synchronized (this.stateLock)
            {
                if (current != this.reader)
                {
                    socket.close();
                    return;
                }
                this.socket = socket;
                // closing (5) from connecting: the close (6) that follows closes the socket
                if (!this.transitionTo(2))
                {
                    return;
                }
            }
            // Each message: unsigned short length of the rest, then byte type, int seq, payload.
            while (true)
            {
                final byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                this.markActive();
                this.dispatch(new ByteBuffer(message));
                // an ack may have come, and awaitIdle may have missed the writer's notice
                this.notifyIdle();
            }
        }
        catch (Exception ex)
        {
            try
            {
                socket.close();
            }
            catch (IOException ignored) {}
            this.fail(current);
        }
    }

    private void writeAll(final Thread current)
    {
        try
        {
            final OutputStream out;
            synchronized (this.stateLock)
            {
                if (current != this.writer)
                {
                    return;
                }
                out = this.socket.getOutputStream();
            }
            while (current == this.writer)
            {
                synchronized (this.queueLock)
                {
                    while (current == this.writer && this.isQueueEmpty())
                    {
                        this.queueLock.wait();
                    }
                }
                // null: this connection was stopped, or a reset emptied the queue meanwhile
                final DataBuffer message = this.takeNext(Integer.MAX_VALUE, current);
                if (message != null)
                {
                    // toArray leaves the position: the message stays queued until the gateway acks it
                    out.write(message.toArray());
                    out.flush();
                    this.notifyIdle();
                }
            }
        }
        catch (Exception ex)
        {
            this.fail(current);
        }
    }

    // Only a failure of the current connection counts; one already replaced or closed is ignored.
    private void fail(final Thread current)
    {
        final boolean wasConnected;
        synchronized (this.stateLock)
        {
            wasConnected = this.state == 2;
            if ((current != this.reader && current != this.writer) || !this.transitionTo(0))
            {
                return;
            }
        }
        // a lost connection shows the offline screen until the next one opens (queueConnecting)
        if (wasConnected)
        {
            this.handler.queueOffline();
        }
        this.handler.queueNextStep(!this.hasQueued(), this.isActive());
    }

    // With nothing left to send, finish() and close() waiting in awaitIdle go on.
    private void notifyIdle()
    {
        if (this.isQueueEmpty())
        {
            synchronized (this.flushLock)
            {
                this.flushLock.notifyAll();
            }
        }
    }

    private void stop()
    {
        this.reader = null;
        this.writer = null;
        if (this.socket != null)
        {
            try
            {
                this.socket.close();
            }
            catch (IOException ignored) {}
            this.socket = null;
        }
        synchronized (this.queueLock)
        {
            this.queueLock.notifyAll();
        }
    }
}
