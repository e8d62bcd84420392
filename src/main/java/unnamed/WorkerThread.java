package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One HTTP exchange thread of HttpChannel. An exchange is one POST of the queued messages (up to
 * 8000 bytes, but always the first one whole) to the channel's endpoint; the messages of the
 * answer go to dispatch. Poll rule: the primary thread, with nothing to send and no exchange for
 * the retry delay (3 s, or 500 ms when fast), posts a lone 39 (the ack), which the gateway answers
 * with what it has queued; the secondary only sends, so a message goes out while the primary's
 * poll is held. After a failure both threads wait until the deadline registerFailure sets, and the
 * messages not yet acked go out again. Fast follows an answer that carried messages. A thread
 * takes work while its channel is open or ending (HttpChannel.isOpen: states 2 and 5).
 */
final class WorkerThread extends Thread
{
    volatile boolean running = true;
    private final HttpChannel channel;
    // When the current exchange that carries messages began; 0 when there is none.
    private volatile long sendingSince;

    WorkerThread(final HttpChannel channel)
    {
        this.channel = channel;
    }

    /**
     * An exchange carrying messages has waited longer than the channel's timeout (5 s), so the
     * channel's 30 s check fails it. A held poll does not count.
     */
    final boolean isStalled()
    {
        final long since = this.sendingSince;
        return since != 0L && System.currentTimeMillis() - since > this.channel.getTimeout();
    }

    public final void run()
    {
        final HttpChannel channel = this.channel;
        long lastExchange = System.currentTimeMillis();
        while (this.running && HttpChannel.isOpen(channel))
        {
            try
            {
                final ByteBuffer body = new ByteBuffer(200);
                DataBuffer message;
                while ((message = channel.takeNext(body.getPosition() == 0 ? Integer.MAX_VALUE : 8000 - body.getPosition(), this)) != null)
                {
                    // toArray leaves the position: the message stays queued until the gateway acks it
                    body.writeBytes(message.toArray());
                }
                final boolean poll = body.getPosition() == 0;
                if (poll)
                {
                    final boolean primary;
                    synchronized (HttpChannel.getThreadsLock(channel))
                    {
                        primary = HttpChannel.getPrimaryThread(channel) == this;
                    }
                    // Example: retry delay 3000 and the last exchange 1200 ms ago give a wait of
                    // 1800 ms, unless a message is queued first.
                    final long idle = HttpChannel.getRetryDelay(channel) - (System.currentTimeMillis() - lastExchange);
                    if (!primary || idle > 0L)
                    {
                        final Object queueLock = channel.queueLock;
                        synchronized (queueLock)
                        {
                            if (this.running && channel.isQueueEmpty())
                            {
                                queueLock.wait(primary ? idle : 0L);
                            }
                        }
                        continue;
                    }
                    body.writeBytes(channel.createMessage((byte) 39).toArray());
                }
                // Checked after taking the messages, so those a failure put back wait out its delay.
                if (HttpChannel.isPendingDelay(channel))
                {
                    final Object sleepLock = HttpChannel.getSleepLock(channel);
                    synchronized (sleepLock)
                    {
                        final long delay = HttpChannel.getDeadline(channel) - System.currentTimeMillis();
                        if (delay > 0L)
                        {
                            sleepLock.wait(delay);
                        }
                    }
                    HttpChannel.clearPendingDelay(channel);
                    if (!this.running)
                    {
                        return;
                    }
                }
                this.exchange(body, poll);
                lastExchange = System.currentTimeMillis();
            }
            catch (InterruptedException ex)
            {
                return;
            }
        }
    }

    private void exchange(final ByteBuffer body, final boolean poll)
    {
        final HttpChannel channel = this.channel;
        final int active;
        synchronized (HttpChannel.getThreadsLock(channel))
        {
            active = HttpChannel.incrementActiveCount(channel);
        }
        final long started = System.currentTimeMillis();
        this.sendingSince = poll ? 0L : started;
        try
        {
            final HttpURLConnection connection = (HttpURLConnection) new URL(HttpChannel.getEndpoint(channel)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", channel.getListener().contentType);
            connection.setFixedLengthStreamingMode(body.getPosition());
            final OutputStream out = connection.getOutputStream();
            out.write(body.getData(), 0, body.getPosition());
            out.close();
            if (connection.getResponseCode() != 200)
            {
                throw new IOException(new StringBuffer().append("HTTP ").append(connection.getResponseCode()).toString());
            }
            // The answer is zero or more messages back to back, each an unsigned short length of
            // the rest, then byte type, int seq and the payload.
            final DataInputStream in = new DataInputStream(connection.getInputStream());
            int high;
            boolean fast = false;
            while ((high = in.read()) >= 0)
            {
                final byte[] message = new byte[high << 8 | in.readUnsignedByte()];
                in.readFully(message);
                channel.markActive();
                channel.dispatch(new ByteBuffer(message));
                fast = true;
            }
            in.close();
            HttpChannel.setFastRetry(channel, fast);
            HttpChannel.markConnected(channel);
            // The sampled report (68) of the exchange that opens or reopens the connection: kind 1,
            // bytes posted, milliseconds to the answer, success. Later exchanges send none, so a
            // report never causes another.
            if (HttpChannel.getRetryCount(channel) != 0)
            {
                channel.reporter.sendSampledReport((byte) 1, body.getPosition(), (int) (System.currentTimeMillis() - started), true);
            }
            HttpChannel.resetRetryCount(channel);
            channel.handler.queueCheckPeriodic();
            if (channel.isQueueEmpty())
            {
                synchronized (channel.flushLock)
                {
                    channel.flushLock.notifyAll();
                }
            }
        }
        catch (Exception ex)
        {
            if (this.running)
            {
                // A secondary that fails beside another open exchange takes the blame for it: the
                // network may allow one connection only, so the primary goes on alone.
                boolean disabled = false;
                synchronized (HttpChannel.getThreadsLock(channel))
                {
                    if (active > 1 && HttpChannel.getSecondaryThread(channel) == this)
                    {
                        HttpChannel.disableSecondary(channel);
                        disabled = true;
                    }
                }
                if (!disabled)
                {
                    channel.reporter.sendSampledReport((byte) 1, body.getPosition(), (int) (System.currentTimeMillis() - started), false);
                    HttpChannel.registerFailure(channel);
                }
                // the messages of this exchange go out again with the next one
                channel.resendQueued();
            }
        }
        finally
        {
            this.sendingSince = 0L;
            synchronized (HttpChannel.getThreadsLock(channel))
            {
                HttpChannel.decrementActiveCount(channel);
            }
        }
    }
}
