/*
 * Base for channels that exchange sequenced packets. writeHeader stamps each outgoing message with
 * its length and a 32-bit sequence word, then the message joins a resend queue that workers drain
 * through takeNext starting at head. Entries leave the queue when the peer's acknowledgement
 * covers them. Incoming messages go through dispatch: the acknowledgement half of their sequence
 * word trims the outgoing queue, and a 20-slot reorder buffer hands data packets to the handler in
 * order. Subclasses supply the state machine (transitionTo), the drain timeout and the worker
 * ownership check. Where locks nest, they are taken as stateLock, then queueLock, then
 * pendingLock.
 */
package unnamed;

import java.util.Arrays;

public abstract class PacketChannel implements DataBuffer
{
    /**
     * One bit for each state 0 to 6, used to build and test transition masks.
     */
    static final int[] POWERS_OF_TWO = new int[] { 1, 2, 4, 8, 16, 32, 64 };
    /**
     * Read and written under stateLock; the meaning of each value comes from the subclass's
     * transition table.
     */
    int state = 0;
    final Object stateLock = new Object();
    protected long lastActivityTime;
    DataBuffer handler;
    final Display display;
    final DataBuffer logger;
    final DataBuffer reporter;
    final DataBuffer timer;
    final DataBuffer session;
    private boolean active = false;
    private final Object activeLock = new Object();
    private boolean ready = false;
    /**
     * Reorder buffer: slot k holds the data message whose sequence is k past the next expected
     * one. pendingTypes keeps each message's packet type alongside.
     */
    private final DataBuffer[] pending = new DataBuffer[20];
    private final int[] pendingTypes = new int[20];
    private final Object pendingLock = new Object();
    /**
     * Sequence of the last data message delivered in order. It wraps at 62000 and goes out in the
     * high half of every outgoing sequence word as the acknowledgement.
     */
    private int sequenceBase = 0;
    /**
     * Set once a type-10 message is queued; queueOutgoing drops every later message while it is
     * set.
     */
    private boolean closing = false;
    /**
     * Next local sequence for outgoing data messages, kept between 1 and 61999.
     */
    private int nextSeq = 1;
    /**
     * queue and queuedSeqs are parallel lists: entry i and its stamped local sequence, which is 0
     * for control messages.
     */
    private final ObjectList queue = new ObjectList();
    private final IntList queuedSeqs = new IntList();
    /**
     * Index of the next entry takeNext will hand out, or -1 when there is nothing to send. Entries
     * before it were sent but stay until acknowledged.
     */
    private int head = -1;
    final Object queueLock = new Object();
    final Object flushLock = new Object();
    /**
     * Asks takeNext to return a fresh type-39 message before any queued one.
     */
    private boolean flushPending = false;
    private boolean writable = false;
    /**
     * Total capacity of the messages held in pending; enqueue keeps it at or below 70000.
     */
    private int pendingBytes = 0;
    private ChannelListener listener;

    protected PacketChannel(final DataBuffer logger, final DataBuffer reporter, final DataBuffer session, final DataBuffer handler,
                            final Display display, final DataBuffer timer, final ChannelListener listener)
    {
        this.logger = logger;
        this.reporter = reporter;
        this.session = session;
        this.display = display;
        this.handler = handler;
        this.timer = timer;
        this.listener = listener;
    }

    public final boolean canSend()
    {
        return this.isConnected() && this.writable;
    }

    public final void finish()
    {
        // Waits at most one getTimeout() period for the queue to empty, then requests state 3.
        this.awaitIdle();
        this.transitionTo((short)  3);
    }

    public final void close()
    {
        // Only a channel in state 5 gets time to flush; any other moves straight to state 6.
        if (this.isClosing())
        {
            this.awaitIdle();
        }
        this.transitionTo((short)  6);
    }

    public final void send(final DataBuffer msg)
    {
        final int channelState = this.getState();
        boolean stepPending;
        // session.consumePending is consulted only outside states 1 and 2. The message is queued
        // in states 1 to 4, or when that call reports a pending step, and is dropped otherwise.
        if (channelState != 2 && channelState != 1)
        {
            stepPending = this.session.consumePending();
        }
        else
        {
            stepPending = false;
        }
        if (channelState == 2 || channelState == 3 || channelState == 4 || channelState == 1 || stepPending)
        {
            msg.flip();
            this.queueOutgoing(msg);
        }
    }

    public final boolean isReady()
    {
        final Object obj = this.queueLock;
        synchronized (obj)
        {
            return this.ready;
        }
    }

    public final ChannelListener getListener()
    {
        return this.listener;
    }

    public final boolean isConnected()
    {
        return this.getState() == 2;
    }

    public final void discard()
    {
        // A NoOpSink is swapped in first so that no handler callbacks escape during shutdown. The
        // channel then requests 5 and then 6, since HttpChannel's table reaches 6 only from 5.
        this.handler=new NoOpSink();
        this.transitionTo((short)  5);
        this.transitionTo((short)  6);
    }

    public final void signalWritable()
    {
        final Object obj = this.queueLock;
        synchronized (obj)
        {
            this.writable = true;
            // notify wakes a single thread waiting on queueLock.
            this.queueLock.notify();
        }
    }

    public final void reset()
    {
        final Object obj = this.queueLock;
        synchronized (obj)
        {
            // Drops all outgoing and reordering state and restarts both sequence counters; the
            // channel state is not changed.
            this.ready = false;
            this.flushPending = false;
            this.writable = false;
            this.queue.clear();
            this.queuedSeqs.clear();
            this.head = -1;
            final Object obj2 = this.pendingLock;
            synchronized (obj2)
            {
                for (int i = 0; i < 20; ++i)
                {
                    this.pending[i] = null;
                }
                this.pendingBytes = 0;
                this.nextSeq = 1;
                this.sequenceBase = 0;
            }
        }
    }

    public final void setListener(final ChannelListener listener)
    {
        this.listener = listener;
    }

    public final void endSession()
    {
        // Connection status is captured before moving to state 5, because isConnected is false
        // afterwards. A connected, writable channel queues a type-10 end message, which makes
        // queueOutgoing refuse everything after it; otherwise the channel moves on to state 6 at
        // once.
        final boolean wasConnected = this.isConnected();
        this.transitionTo((short)  5);
        if (wasConnected && this.writable)
        {
            final DataBuffer endMsg = new ByteBuffer(40);
            this.session.writeHeader((byte)  10, endMsg);
            endMsg.flip();
            this.queueOutgoing(endMsg);
        }
        else
        {
            this.transitionTo((short)  6);
        }
    }

    protected abstract boolean transitionTo(final int newState);

    protected abstract long getTimeout();

    protected abstract boolean isOwnerThread(final Thread thread);

    protected final void markActive()
    {
        final Object obj = this.activeLock;
        synchronized (obj)
        {
            this.active = true;
        }
        // The timestamp is written outside activeLock.
        this.lastActivityTime = System.currentTimeMillis();
    }

    protected final boolean isActive()
    {
        final Object obj = this.activeLock;
        synchronized (obj)
        {
            return this.active;
        }
    }

    protected final int getState()
    {
        final Object obj = this.stateLock;
        synchronized (obj)
        {
            return this.state;
        }
    }

    protected final DataBuffer takeNext(final int maxBytes, final Thread callerThread)
    {
        DataBuffer result = null;
        boolean isFlushMarker = false;
        final Object obj = this.stateLock;
        synchronized (obj)
        {
            final Object obj2 = this.queueLock;
            synchronized (obj2)
            {
                // Checked under both stateLock and queueLock, so a worker that a state change has
                // replaced or stopped cannot take a message.
                if (!this.isOwnerThread(callerThread))
                {
                    return null;
                }
                // A pending flush is consumed by exactly one caller, which gets a new type-39
                // message instead of a queued one.
                if (this.flushPending)
                {
                    this.flushPending = false;
                    isFlushMarker = true;
                }
            }
        }
        final Object obj2;
        synchronized (obj2 = this.queueLock)
        {
            if (!isFlushMarker)
            {
                if (this.head < 0)
                {
                    return null;
                }
                final DataBuffer candidate = (DataBuffer) this.queue.get(this.head);
                // An oversized head entry is not split: the caller gets null and the entry stays
                // at head.
                if (candidate.remaining() > maxBytes)
                {
                    return null;
                }
                result = candidate;
                // Control messages (local sequence 0) are removed once handed out. Data messages
                // stay queued for a possible resend, and only head advances.
                if (this.queuedSeqs.get(this.head) == 0)
                {
                    this.queue.removeAt(this.head);
                    this.queuedSeqs.removeAt(this.head);
                }
                else
                {
                    ++this.head;
                }
                // Once head passes the end of the queue, -1 marks that nothing is left to send.
                if (this.queue.size <= this.head)
                {
                    this.head = -1;
                }
            }
            else
            {
                // The flush message is built outside stateLock. Since type 39 is a control type,
                // it gets local sequence 0.
                result = this.createMessage((byte)  39);
            }
        }
        return result;
    }

    protected final boolean isQueueEmpty()
    {
        final Object obj = this.queueLock;
        synchronized (obj)
        {
            // Counts a pending flush as outstanding work, unlike hasQueued.
            return this.head < 0 && !this.flushPending;
        }
    }

    protected final boolean hasQueued()
    {
        final Object obj = this.queueLock;
        synchronized (obj)
        {
            return this.head >= 0;
        }
    }

    protected final boolean isWritable()
    {
        return this.writable;
    }

    protected final boolean dispatch(final DataBuffer msg)
    {
        // The result is true when at least one message reached the handler.
        boolean flushed = false;
        // Type byte first, then the 32-bit sequence word: the low half is the sender's sequence,
        // the high half its acknowledgement of ours.
        final int packetType = msg.readByte();
        final int seq = msg.readInt();
        // enqueue returns true only for control messages, which go straight to the handler. For
        // data messages it fills the reorder buffer, and the branch below drains it.
        if (this.enqueue(packetType, seq, msg))
        {
            flushed = this.deliver(msg, packetType);
        }
        else
        {
            final Object obj = this.pendingLock;
            synchronized (obj)
            {
                int drained = 0;
                // Delivers the consecutive run from slot 0 up to the first gap, then shifts the
                // rest down. Example: slots 0 and 1 filled, 2 empty, 3 filled: two messages are
                // delivered, the old slot 3 moves to slot 1, and sequenceBase grows by 2.
                while (drained < this.pending.length && this.pending[drained] != null)
                {
                    this.pendingBytes -= this.pending[drained].capacity();
                    flushed |= this.deliver(this.pending[drained], this.pendingTypes[drained]);
                    ++drained;
                }
                if (drained != 0)
                {
                    System.arraycopy(this.pending, drained, this.pending, 0, this.pending.length - drained);
                    System.arraycopy(this.pendingTypes, drained, this.pendingTypes, 0, this.pendingTypes.length - drained);
                    Arrays.fill(this.pending, this.pending.length - drained, this.pending.length, null);
                    this.sequenceBase += drained;
                }
                // Wraps sequenceBase at 62000 to match the wrap of local sequences.
                if (this.sequenceBase >= 62000)
                {
                    this.sequenceBase -= 62000;
                }
            }
        }
        return flushed;
    }

    protected final DataBuffer createMessage(final byte packetType)
    {
        // Builds a 40-byte message with the session header, then stamps its length and sequence
        // word through writeHeader.
        final DataBuffer msg = new ByteBuffer(40);
        this.session.writeHeader(packetType, msg);
        msg.flip();
        this.writeHeader(msg);
        return msg;
    }

    protected final void resendQueued()
    {
        final Object obj = this.queueLock;
        synchronized (obj)
        {
            // Requests a type-39 message first when the channel is writable. head is rewound to
            // the oldest kept entry, so everything still queued is sent again, and all waiting
            // workers are woken.
            if (this.writable)
            {
                this.flushPending = true;
            }
            if (!this.queue.isEmpty())
            {
                this.head = 0;
            }
            this.queueLock.notifyAll();
        }
    }

    protected final void setReady(final boolean isReady)
    {
        final Object obj = this.queueLock;
        synchronized (obj)
        {
            this.ready = isReady;
        }
    }

    protected final void resetState()
    {
        final Object obj = this.queueLock;
        synchronized (obj)
        {
            this.flushPending = false;
            this.ready = false;
        }
        // writable is cleared outside queueLock.
        this.writable = false;
    }

    private void discardAcked(final int ackedSeq)
    {
        final Object obj = this.queueLock;
        synchronized (obj)
        {
            final boolean hadHead = this.head >= 0;
            // Drops front entries whose sequence is at, or up to 2000 below, ackedSeq, or at least
            // 2000 above it, the last case covering numbers that wrapped past 62000. Example: with
            // ackedSeq 5, front entries 3, 4, 5 and 61990 are removed, but removal stops at 6.
            while (!this.queue.isEmpty() && ((this.queuedSeqs.get(0) <= ackedSeq && this.queuedSeqs.get(0) + 2000 >= ackedSeq) || this.queuedSeqs.get(0) >= ackedSeq + 2000))
            {
                this.queue.removeAt(0);
                this.queuedSeqs.removeAt(0);
                // head moves with each removal so it keeps pointing at the same unsent entry; it
                // may go negative while sent entries are dropped.
                --this.head;
            }
            // If something was waiting to be sent and the removals passed head, sending resumes at
            // the new front.
            if (hadHead && !this.queue.isEmpty() && this.head < 0)
            {
                this.head = Math.max(this.head, 0);
            }
        }
    }

    private boolean deliver(final DataBuffer msg, final int packetType)
    {
        // A message whose type the session has no handler for is dropped and reported as not
        // delivered.
        if (this.session.hasHandler(packetType))
        {
            this.handler.queueMessage(packetType, msg);
            return true;
        }
        return false;
    }

    private boolean isClosing()
    {
        final Object obj = this.stateLock;
        synchronized (obj)
        {
            return this.state == 5;
        }
    }

    // High 16 bits: acknowledged sequence base; low 16 bits: local sequence (0 for control messages)
    private int nextSeqNumber(final boolean isDataMessage)
    {
        final Object obj = this.pendingLock;
        synchronized (obj)
        {
            int localSeq = 0;
            if (isDataMessage)
            {
                // Local sequences run from 1 to 61999 and then wrap back to 1. For example,
                // sequenceBase 3 with nextSeq 7 gives 0x00030007.
                if (this.nextSeq >= 62000)
                {
                    this.nextSeq = 1;
                }
                localSeq = this.nextSeq++;
            }
            return this.sequenceBase << 16 & 0xFFFF0000 | localSeq;
        }
    }

    private int writeHeader(final DataBuffer msg)
    {
        // The body size excludes the two length bytes at the front.
        final short bodySize = (short) (msg.remaining() - 2);
        final int start = msg.getPosition();
        msg.writeShort(bodySize);
        final byte packetType = msg.readByte();
        // Types 39 and 32 are control messages and take local sequence 0.
        final boolean isDataMessage = packetType != 39 && packetType != 32;
        // These reads only skip fields to reach the sequence slot: type 1 has a 4+8+8+8+2+8 =
        // 38-byte prefix, every other type an 8-byte one.
        if (packetType == 1)
        {
            msg.readInt();
            msg.readLong();
            msg.readLong();
            msg.readLong();
            msg.readShort();
            msg.readLong();
        }
        else
        {
            msg.readLong();
        }
        final int seq = this.nextSeqNumber(isDataMessage);
        msg.writeInt(seq);
        msg.setPosition(start);
        // Returns only the local half (0 for control messages), which queueOutgoing keeps for
        // acknowledgement matching.
        return seq & 0xFFFF;
    }

    // Returns true if the message can be delivered directly; otherwise buffers out-of-order messages
    private boolean enqueue(final int packetType, final int seq, final DataBuffer msg)
    {
        final int actualSeq = seq & 0xFFFF;
        // The high half is the peer's acknowledgement of our messages and is applied before
        // anything else.
        final int ackedSeq = seq >> 16 & 0xFFFF;
        this.discardAcked(ackedSeq);
        boolean wake = false;
        final Object obj = this.pendingLock;
        synchronized (obj)
        {
            // Next expected sequence after sequenceBase, with 62000 wrapping to 1.
            final int expected = (this.sequenceBase == 62000) ? 1 : (this.sequenceBase + 1);
            if (actualSeq == 0)
            {
                // Control messages skip ordering and are delivered at once by dispatch.
                return true;
            }

            if (expected == actualSeq)
            {
                // The expected message goes into slot 0 and false is returned, so dispatch drains
                // the run starting there.
                this.pending[0] = msg;
                this.pendingTypes[0] = packetType;
                this.pendingBytes += msg.capacity();
                return false;
            }
            int slot = -1;
            if (actualSeq >= expected)
            {
                // The slot is the distance ahead of expected; for example, expected 10 and
                // sequence 14 give slot 4. A sequence less than 2000 below expected keeps slot -1
                // and is ignored.
                slot = actualSeq - expected;
            }
            else if (expected - actualSeq > 2000)
            {
                // A sequence far below expected is treated as wrapped. For example, expected 61998
                // and sequence 3 give 62000 - 61998 + 3 = 5.
                slot = 62000 - expected + actualSeq;
            }
            // A message too far ahead for the 20 slots, or one that would exceed the 70000-byte
            // budget, is not stored, and resendQueued is called instead.
            if (slot >= 20 || this.pendingBytes + msg.capacity() > 70000)
            {
                // woken below, outside pendingLock: reset and takeNext take queueLock first
                wake = true;
            }
            else if (slot >= 0 && this.pending[slot] == null)
            {
                this.pending[slot] = msg;
                this.pendingTypes[slot] = packetType;
                this.pendingBytes += msg.capacity();
            }
        }
        if (wake)
        {
            this.resendQueued();
        }
        return false;
    }

    private void queueOutgoing(final DataBuffer msg)
    {
        // Length and sequence are stamped first. The type byte after the two length bytes is then
        // read without moving the position.
        final int seq = this.writeHeader(msg);
        final int originalPosition = msg.getPosition();
        msg.skip(2);
        final int packetType = msg.readByte();
        msg.setPosition(originalPosition);
        final boolean nowClosing = packetType == 10;
        final Object obj = this.queueLock;
        synchronized (obj)
        {
            // Once a type-10 message is queued, every later message is dropped silently.
            if (this.closing)
            {
                return;
            }
            this.closing = nowClosing;
            // At 100 entries the front entry's sequence is treated as acknowledged. That drops it,
            // plus anything else discardAcked's window covers.
            if (this.queue.size >= 100)
            {
                final int droppedUntil = this.queuedSeqs.get(0);
                this.discardAcked(droppedUntil);
            }
            this.queue.add(msg);
            this.queuedSeqs.add(seq);
            // If nothing was waiting to be sent, the new entry becomes head and one waiting worker
            // is woken.
            if (this.head < 0)
            {
                this.head = this.queue.size - 1;
                this.queueLock.notify();
            }
        }
    }

    private void awaitIdle()
    {
        final Object obj = this.flushLock;
        synchronized (obj)
        {
            final boolean isEmpty;
            final Object obj2 = this.queueLock;
            synchronized (obj2)
            {
                isEmpty = this.queue.isEmpty();
            }
            if (!isEmpty)
            {
                try
                {
                    // Waits once, up to getTimeout() milliseconds, for a notify on flushLock. It
                    // returns on timeout, notify or interrupt whether or not the queue has
                    // emptied, and the interrupt is swallowed.
                    this.flushLock.wait(this.getTimeout());
                }
                catch (InterruptedException ex) {}
            }
        }
    }
}
