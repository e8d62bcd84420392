package unnamed;

public final class HttpChannel extends PacketChannel implements DataBuffer
{
    // Allowed target states per current state, as bit masks
    private static final int[] TRANSITION_MASKS;
    /**
     * Worker references are replaced and cleared under threadsLock. A worker stays valid only
     * while its running flag is set and it is still the referenced instance (see isOwnerThread).
     */
    private WorkerThread primaryThread;
    private WorkerThread secondaryThread;
    /**
     * Set to 2 when state 2 is entered and raised by registerFailure, which closes the channel
     * once it passes 3. Starting from 2 the second failure closes; after resetRetryCount the
     * fourth does.
     */
    private int retryCount;
    /**
     * Id of the outstanding watchdog timer. onTimer ignores ticks with any other id, and -1 means
     * nothing has been scheduled yet.
     */
    private int timerId;
    /**
     * Set by markConnected; until then every watchdog tick treats the channel as stalled.
     */
    private boolean connectedOnce;
    private String endpoint;
    private final Object idLock;
    private int idCounter;
    /**
     * Once disableSecondary sets this, later connects start only the primary worker. It is
     * volatile so it can be read without threadsLock.
     */
    private volatile boolean secondaryDisabled;
    /**
     * Delay in milliseconds exposed to other classes: 3000 by default, 500 after
     * setFastRetry(true).
     */
    private volatile long retryDelay;
    private final Object sleepLock;
    /**
     * pendingDelay and deadline are set together by registerFailure to ask for a pause until
     * deadline.
     */
    private boolean pendingDelay;
    private long deadline;
    private final Object threadLock;
    private boolean signalled;
    /**
     * Changed only through the static increment and decrement helpers, and neither of them takes a
     * lock.
     */
    private int activeCount;
    private final Object threadsLock;

    static {
        // Entry i is the set of states reachable from state i. State 0 may go to 2 or 5; 2 may go
        // to 0, 3 or 5; 3 may go back to 2; 5 may go to 6. States 1, 4 and 6 have empty masks, so
        // transitionTo refuses every move out of them.
        TRANSITION_MASKS = (new int[] { POWERS_OF_TWO[2] | POWERS_OF_TWO[5], 0, POWERS_OF_TWO[0] | POWERS_OF_TWO[5] | POWERS_OF_TWO[3], POWERS_OF_TWO[2], 0, POWERS_OF_TWO[6], 0 });
    }


    public HttpChannel(final DataBuffer handler, final DataBuffer logger, final DataBuffer timer, final DataBuffer session,
                       final DataBuffer reporter, final String host, final int port, final Display display, final ChannelListener listener)
    {
        super(logger, reporter, session, handler, display, timer, listener);
        this.primaryThread = null;
        this.secondaryThread = null;
        this.retryCount = 0;
        this.timerId = -1;
        this.connectedOnce = false;
        this.idLock = new Object();
        this.idCounter = 0;
        this.secondaryDisabled = false;
        this.retryDelay = 3000L;
        this.sleepLock = new Object();
        this.pendingDelay = false;
        this.deadline = 0L;
        this.threadLock = new Object();
        this.signalled = false;
        this.activeCount = 0;
        this.threadsLock = new Object();
        this.secondaryDisabled = false;
        this.setEndpoint(host, port);
    }

    public final void connect()
    {
        // The move to 2 succeeds only from state 0 or 3. The watchdog is scheduled whether or not
        // the move was accepted.
        this.transitionTo((short)  2);
        this.timerId = this.timer.schedule(this, 30000L);
    }

    public final void scheduleRetry()
    {
        // Replaces timerId, so if the timer hands out a fresh id, a tick from an earlier schedule
        // is ignored by onTimer.
        this.timerId = this.timer.schedule(this, 30000L);
    }

    public final void setEndpoint(final String host, final int port)
    {
        if (port == 80)
        {
            this.endpoint = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("http://").append(host).toString()).append("/").toString()).toString();
        }
        else
        {
            this.endpoint = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append("http://").append(host).toString()).append(":").toString()).append(port).toString()).append("/").toString();
        }
    }

    public final void onTimer(final int id)
    {
        // A tick with a stale id, or one that arrives outside state 2, is dropped without
        // re-arming.
        if (this.timerId == id && this.isConnected())
        {
            final boolean stalled;
            final Object obj = this.threadsLock;
            synchronized (obj)
            {
                // Read under threadsLock so that a worker being cleared by stopThreads or
                // disableSecondary is seen consistently.
                stalled = (this.primaryThread != null && this.primaryThread.isStalled()) || (this.secondaryThread != null && this.secondaryThread.isStalled()) || !this.connectedOnce;
            }
            if (stalled)
            {
                // State 0 stops both workers and cancels the watchdog. The handler then learns
                // whether nothing was queued to send and whether any activity was recorded.
                this.transitionTo((short)  0);
                this.handler.queueNextStep(!this.hasQueued(), this.isActive());
            }
            else
            {
                // Healthy tick: the watchdog runs for another 30 seconds.
                this.timerId = this.timer.schedule(this, 30000L);
            }
        }
    }

    public final void onEvent(final short eventCode)
    {
    }

    public final void cancelTimer()
    {
        this.timer.removeQueued(this.timerId);
    }

    protected final boolean transitionTo(final int newState)
    {
        final Object obj = this.stateLock;
        synchronized (obj)
        {
            // Refuses self-transitions, out-of-range targets and any target whose bit is missing
            // from the current state's mask. For example, from state 2 the mask is 1|8|32 = 41:
            // target 3 tests 8 & 41 = 8 and is allowed, while target 6 tests 64 & 41 = 0 and is
            // refused.
            if (newState == this.state || newState < 0 || newState >= HttpChannel.POWERS_OF_TWO.length || (HttpChannel.POWERS_OF_TWO[newState] & HttpChannel.TRANSITION_MASKS[this.state]) == 0x0)
            {
                return false;
            }
            // The new state is stored before the side effects run, still under stateLock. getState
            // callers therefore block until the workers have been started or stopped.
            this.state = newState;
            switch (newState)
            {
                case 2:
                {
                    this.retryCount = 2;
                    this.handler.queueConnecting();
                    final Object obj2 = this.threadsLock;
                    synchronized (obj2)
                    {
                        (this.primaryThread = new WorkerThread(this)).start();
                        // The secondary worker is skipped once disableSecondary has run.
                        if (!this.secondaryDisabled)
                        {
                            (this.secondaryThread = new WorkerThread(this)).start();
                        }
                    }
                    this.handler.queueConnected();
                    break;
                }
                case 3:
                case 6:
                {
                    // States 3, 6 and 0 all halt the workers and the watchdog. State 5 leaves them
                    // running, so a message queued by endSession can still be taken.
                    this.stopThreads();
                    break;
                }
                case 0:
                {
                    this.stopThreads();
                    break;
                }
                case 5:
                {
                    break;
                }
                default:
                {
                    return false;
                }
            }
            return true;
        }
    }

    protected final long getTimeout()
    {
        // awaitIdle uses this as the longest wait, in milliseconds, for the outgoing queue to
        // drain.
        return 5000L;
    }

    protected final boolean isOwnerThread(final Thread t)
    {
        final Object obj = this.threadsLock;
        synchronized (obj)
        {
            // A thread counts only if it is the current primary or secondary and its running flag
            // is still true. A replaced or stopped worker therefore gets nothing more from
            // takeNext.
            return (t == this.primaryThread && this.primaryThread.running) || (t == this.secondaryThread && this.secondaryThread.running);
        }
    }

    private boolean isOpen()
    {
        final Object obj = this.stateLock;
        synchronized (obj)
        {
            // The two states in which workers keep running.
            return this.state == 2 || this.state == 5;
        }
    }

    private int allocateId()
    {
        final Object obj = this.idLock;
        synchronized (obj)
        {
            // The pre-increment under idLock gives ids 1, 2, 3 and so on, with no id returned
            // twice until the int wraps.
            return ++this.idCounter;
        }
    }

    private void stopThreads()
    {
        // The watchdog is cancelled first. Clearing the running flags makes isOwnerThread fail for
        // the old workers, and notifyAll wakes every thread waiting on queueLock.
        this.cancelTimer();
        final Object obj = this.threadsLock;
        synchronized (obj)
        {
            if (this.primaryThread != null)
            {
                this.primaryThread.running = false;
            }
            if (this.secondaryThread != null)
            {
                this.secondaryThread.running = false;
            }
            this.primaryThread = null;
            this.secondaryThread = null;
        }
        final Object obj2 = this.queueLock;
        synchronized (obj2)
        {
            this.queueLock.notifyAll();
        }
    }

    /**
     * Package-level access to private fields and locks. Most of these helpers read or write a
     * field directly without locking, so callers must supply their own synchronization where it
     * matters.
     */
    static boolean isOpen(final HttpChannel channel)
    {
        return channel.isOpen();
    }

    static boolean isSecondaryDisabled(final HttpChannel channel)
    {
        return channel.secondaryDisabled;
    }

    static long getRetryDelay(final HttpChannel channel)
    {
        return channel.retryDelay;
    }

    static int getActiveCount(final HttpChannel channel)
    {
        return channel.activeCount;
    }

    static int incrementActiveCount(final HttpChannel channel)
    {
        return ++channel.activeCount;
    }

    static Object getSleepLock(final HttpChannel channel)
    {
        return channel.sleepLock;
    }

    static boolean isPendingDelay(final HttpChannel channel)
    {
        return channel.pendingDelay;
    }

    static boolean clearPendingDelay(final HttpChannel channel)
    {
        channel.pendingDelay = false;
        return false;
    }

    static long getDeadline(final HttpChannel channel)
    {
        return channel.deadline;
    }

    static boolean isSignalled(final HttpChannel channel)
    {
        return channel.signalled;
    }

    static Object getThreadLock(final HttpChannel channel)
    {
        return channel.threadLock;
    }

    static int allocateId(final HttpChannel channel)
    {
        return channel.allocateId();
    }

    static String getEndpoint(final HttpChannel channel)
    {
        return channel.endpoint;
    }

    static Object getThreadsLock(final HttpChannel channel)
    {
        return channel.threadsLock;
    }

    static WorkerThread getPrimaryThread(final HttpChannel channel)
    {
        return channel.primaryThread;
    }

    static WorkerThread getSecondaryThread(final HttpChannel channel)
    {
        return channel.secondaryThread;
    }

    static void disableSecondary(final HttpChannel channel)
    {
        synchronized (channel.threadsLock)
        {
            // Requires a live secondary worker. Under threadsLock it is stopped, dropped and
            // barred from later connects.
            channel.secondaryThread.running = false;
            channel.secondaryThread = null;
            channel.secondaryDisabled = true;
        }
    }

    static void setFastRetry(final HttpChannel channel, final boolean fast)
    {
        if (fast)
        {
            channel.retryDelay = 500L;
            return;
        }
        channel.retryDelay = 3000L;
    }

    static boolean markConnected(final HttpChannel channel)
    {
        channel.connectedOnce = true;
        return true;
    }

    static int resetRetryCount(final HttpChannel channel)
    {
        channel.retryCount = 0;
        return 0;
    }

    static int getRetryCount(final HttpChannel channel)
    {
        return channel.retryCount;
    }

    // After more than three failures the channel is closed; otherwise the next attempt is delayed
    static void registerFailure(final HttpChannel channel)
    {
        // Example after connect: retryCount goes from 2 to 3, so a 5-second pause is requested;
        // the next failure makes it 4 and closes the channel.
        if (++channel.retryCount > 3)
        {
            // If the move to 0 is refused, for instance because the channel is already in state 0,
            // the handler is not notified.
            if (channel.transitionTo(0))
            {
                channel.handler.queueNextStep(!channel.hasQueued(), channel.isActive());
                return;
            }
        }
        else
        {
            // deadline is an absolute wall-clock time, 5000 ms from now.
            channel.deadline = System.currentTimeMillis() + 5000L;
            channel.pendingDelay = true;
        }
    }

    static int decrementActiveCount(final HttpChannel channel)
    {
        return --channel.activeCount;
    }

    static boolean signal(final HttpChannel channel)
    {
        channel.signalled = true;
        return true;
    }
}
