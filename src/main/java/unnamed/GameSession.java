/*
 * Runs one client session against a server: it wires the task queue, view, resources, subscription
 * manager and cache worker together, picks a transport channel, exchanges binary messages, and
 * reports diagnostics and logs. start() does one-time setup, probes heap growth, starts the
 * task-queue thread and queues run(). run() builds the message-type table from four components and
 * calls restart(), and resetPending() then builds candidate channel listeners that switchHandler()
 * turns into the active handler. Incoming messages reach a component's handleMessage through
 * dispatch(), and replies are framed by writeHeader() and sent on activeHandler. tryNextStep()
 * walks candidates, then offline indices, then delayed retries or a reconnect URL, while
 * logMessage() deduplicates logs and holds up to ten until a connected handler can take them.
 */
package unnamed;

import java.util.Random;

public final class GameSession implements DataBuffer, Runnable {
    /**
     * Built with this object in all four roles. The same instance also serves as logger and timer,
     * so it must exist before any other component is built.
     */
    private final EventPump taskQueue;
    private Display2 view;
    /**
     * Written only through setPending. consumePending returns it when no delayed retry is waiting.
     */
    private boolean pending;
    private final DataBuffer viewfinder;
    private final DataBuffer recordSink;
    private final ImageCodec codec;
    /**
     * Null until run() fills it, so dispatch and hasHandler must not be called before run().
     */
    private IntHashTable handlers;
    /**
     * Loaded from store key 2 in start, replaced by an entry of store string array 12 in
     * advanceAndSend, and written back by saveState.
     */
    private String connectionKey;
    private String contentType;
    /**
     * keyIndex indexes store string array 12, and typeIndex indexes string array 14. tryNextStep
     * advances both in offline mode.
     */
    private short keyIndex;
    private int typeIndex;
    /**
     * Defaults to 2000 and is replaced by the value in message 53. When it is zero,
     * closeSession(true) quits at once instead of showing the retry screen.
     */
    private short timeoutMillis;
    /**
     * Selects the host and port entries of store arrays 29/30 or 31/32 for the next handler.
     */
    private int subIndex = 0;
    /**
     * Set by message 69 and cleared by message 53. It is sent as bit 0x2 of the flags byte in
     * sendSessionInfo.
     */
    private boolean redirected;
    /**
     * Set by message 53. It adds the "wli" query parameter and enables the delayed-retry branch in
     * tryNextStep.
     */
    private boolean wlanInfo;
    /**
     * Set by message 53 and cleared by closeHandler. While set, resetPending offers only the kind
     * of the current handler.
     */
    private boolean awaitingSwitch;
    /**
     * firstRun, hideCount and idleCount drive checkPeriodic. The watch ends as soon as firstRun is
     * cleared.
     */
    private boolean firstRun = true;
    private int hideCount;
    private int idleCount;
    /**
     * True while a delayed retry is scheduled under timeoutTaskId. consumePending and onTimer
     * clear it.
     */
    private boolean hasQueued;
    /**
     * Bit 0x10000 selects preferred kind 1, bit 0x20000 marks a pending retry, and bit 0x40000
     * restricts to kind 1. The field is loaded from store key 4 and saved there by saveState.
     */
    private long flags;
    private final Display display;
    private DataBuffer screen;
    /**
     * Highest totalMemory seen. updateMemory uses it to count heap that was grown once and later
     * released.
     */
    private long memoryPeak;
    private StreamSession resources;
    private PropertyStore store;
    private PropertyStore sessionStore;
    /**
     * Set when advanceStep runs out of candidates and cannot resume, and cleared by message 64.
     * While set, tryNextStep cycles the key and type indices.
     */
    private boolean offline = false;
    /**
     * Set only in onAuthDone. It decides whether closeSession waits on the retry screen before
     * quitting.
     */
    private boolean connected = false;
    private int candidateIndex;
    private final ObjectList candidates = new ObjectList();
    /**
     * Random value fixed at construction. It is sent in the handshake and in message 66, and it is
     * the fallback source for getSeed.
     */
    private final int sessionKey;
    /**
     * Read and written under lock by getSessionIdValue and setSessionId. Zero means there is no
     * session.
     */
    private long sessionId;
    private final Object lock = new Object();
    /**
     * Both task ids are -1 when nothing is scheduled. onTimer compares the firing id against them.
     */
    private int quitTaskId;
    private int timeoutTaskId;
    /**
     * Index into retryDelays. It grows by one per delayed retry up to the last entry and is reset
     * to 0 on success or when a retry is skipped.
     */
    private int retryLevel;
    /**
     * Highest severity that is still sent or queued. queueOrSend drops anything above it.
     */
    private int logLevel;
    /**
     * May be null. flushErrors and message 43 check for null before use.
     */
    private final DataBuffer cacheWorker;
    private long freeMemoryEstimate = 0L;
    /**
     * repeatCount counts identical log lines since the last one sent, and the three last* fields
     * hold that line.
     */
    private int repeatCount = 0;
    private short lastCode = 0;
    private short lastSeverity = 7;
    private String lastMessage = "";
    /**
     * Shared by all sessions. The seed mixes the clock with the runtime's hash code.
     */
    private static final Random random = new Random(System.currentTimeMillis()
            + Runtime.getRuntime().hashCode());
    private final RsaKey rsa;
    /**
     * Gate for tryNextStep. While it is above zero, a call only decrements it and requeues an
     * UpdateTask. It is reset to 1 after each real step and on every dispatched message.
     */
    private int sendDepth;
    private final Runtime runtime;
    private boolean initial;
    private DataBuffer logger;
    private DataBuffer timer;
    private SubscriptionManager sessionHandler;
    private Integer cachedSeed;
    private final DataBuffer platform;
    /**
     * -1 until start parses the installId application property.
     */
    private long installId;
    private DataBuffer activeHandler;
    /**
     * Holds up to ten undelivered log entries in three parallel arrays. Entries beyond ten are
     * dropped.
     */
    private int queueCount;
    private final short[] pendingCodes;
    private final short[] pendingSeverities;
    private final String[] pendingTexts;
    /**
     * While true, log entries are queued instead of sent. dispatch clears it once the handler
     * reports connected, and tryNextStep and message 57 set it again.
     */
    private boolean needsRefresh;

    /**
     * The wiring order matters: the task queue comes first because logger and timer alias it,
     * resources must exist before the view that wraps it, and the cache worker needs both.
     * Afterwards the cross links point resources' sink, callback and consumer back at the view and
     * cache worker.
     */
    public GameSession(DataBuffer factory, DataBuffer recordStore, DataBuffer platform, DataBuffer viewfinder, DataBuffer addressBook) {
        taskQueue = new EventPump(this, this, this, this);
        logger = taskQueue;
        timer = taskQueue;
        quitTaskId = -1;
        timeoutTaskId = -1;
        cachedSeed = null;
        activeHandler = null;
        queueCount = 0;
        pendingCodes = new short[10];
        pendingSeverities = new short[10];
        pendingTexts = new String[10];
        needsRefresh = true;
        connectionKey = null;
        keyIndex = 0;
        flags = 0L;
        retryLevel = 0;
        rsa = new RsaKey();
        sendDepth = 1;
        sessionId = 0L;
        initial = true;
        installId = -1L;
        timeoutMillis = (short) 2000;
        logLevel = 4;
        runtime = Runtime.getRuntime();
        sessionStore = new PropertyStore(logger);
        contentType = "image/gif";
        redirected = false;
        hasQueued = false;
        typeIndex = 0;
        awaitingSwitch = false;
        wlanInfo = false;
        pending = false;
        this.platform = platform;
        this.viewfinder = viewfinder;
        recordSink = addressBook;
        // The factory is initialised before getDisplay and createScreen are called on it.
        factory.init(logger, taskQueue);
        store = new PropertyStore(recordStore, platform.getDefaultSettings(), logger, platform.getPlatformName());
        codec = new ImageCodec(logger);
        display = factory.getDisplay();
        screen = factory.createScreen(this, taskQueue);
        resources = new StreamSession(logger, this, this, platform);
        taskQueue.resources = resources;
        view = new Display2(logger, resources, screen, this, timer, this, store, this);
        screen.attach(view);
        taskQueue.view = view;
        resources.sink = view;
        resources.callback = view;
        cacheWorker = factory.createCacheWorker(taskQueue, view, resources);
        resources.setConsumer(cacheWorker);
        view.cacheWorker = cacheWorker;
        // The subscription manager gets this session as its transport and the resources as its
        // data source.
        sessionHandler = new SubscriptionManager(this, resources);
        // draw again (a few times at most) while the key comes out as zero
        int n = 0;
        int n2;
        while ((n2 = random.nextInt()) == 0 && ++n < 5) {
        }
        sessionKey = n2;
    }

    /**
     * The long cast before Math.abs keeps Integer.MIN_VALUE positive, so the result lies in
     * 0..n-1; for example, n = 30 gives 0 to 29. n must not be zero.
     */
    private static long randomBelow(final int n) {
        return Math.abs((long) random.nextInt()) % n;
    }

    /**
     * quit false only closes the handler. quit true also ends the session: either at once, or after the
     * retry screen when connected and timeoutMillis is not zero (onTimer then calls stopAndQuit).
     */
    private void closeSession(final boolean quit) {
        // The current handler, if any, is ended and closed before the quit decision, whatever quit
        // is.
        if (activeHandler != null) {
            activeHandler.endSession();
            activeHandler.close();
        }
        if (quit && connected && timeoutMillis != 0) {
            view.showScreen(view.retryScreen);
            // onTimer matches this id and then calls stopAndQuit.
            quitTaskId = this.timer.schedule(this, timeoutMillis);
            return;
        }
        if (quit) {
            stopAndQuit();
        }
    }

    /**
     * The connecting screen appears only if the offline screen was open and closeScreen reports
     * that it closed it.
     */
    public final void onConnecting() {
        if (view.closeScreen(view.offlineScreen)) {
            view.showScreen(view.connectingScreen);
        }
    }

    public final void onOffline() {
        view.showScreen(view.offlineScreen);
    }

    /**
     * Three cases. In offline mode it sends message 66 with sessionKey. With an existing session
     * it clears the retry state and closes the connecting screen. Otherwise it starts a fresh
     * handshake.
     */
    public final void onConnected() {
        if (offline) {
            final DataBuffer dataBuffer = new ByteBuffer(40);
            this.writeHeader((byte) 66, dataBuffer);
            dataBuffer.writeInt(sessionKey);
            activeHandler.send(dataBuffer);
            return;
        }
        if (hasSession()) {
            timeoutTaskId = -1;
            retryLevel = 0;
            view.closeScreen(view.connectingScreen);
            return;
        }
        sendSessionInfo();
    }

    /**
     * The base URL is store string 15. The query sets "cna" and leaves out "ca", and the platform
     * is asked to quit afterwards.
     */
    public final void requestStartPage() {
        requestUrl(this.buildQuery(store.getString(15), true, false), true);
    }

    /**
     * Called when a channel attempt ends. It queues logs from now on, drops the session id when
     * none is held, and then either requeues itself (sendDepth), moves through offline
     * key/type/sub indices, or tries the next candidate listener.
     */
    public final void tryNextStep(final boolean queueDrained, final boolean wasActive) {
        needsRefresh = true;
        if (getSessionIdValue() == 0L) {
            stopCurrent();
        }
        // Example: right after a message, sendDepth is 1, so this call decrements it to 0, queues
        // an UpdateTask and returns. The next call sees 0, restores it to 1 and goes on.
        if (sendDepth > 0) {
            --sendDepth;
            taskQueue.queueRunnable(new UpdateTask(this));
            return;
        }
        sendDepth = 1;
        if (offline) {
            // Once the retry-pending bit is set, offline steps stop until advanceStep clears it.
            if (!this.isRetryPending()) {
                // Kind 2 means bit 0x10000 is clear. That case is first retried with the bit
                // set, before any index moves.
                if (getPreferredKind() == 2) {
                    setPreferredKind(1);
                }
                else if (!wasActive || ++typeIndex >= store.getStringArray(14).length) {
                    if (++keyIndex < store.getStringArray(12).length) {
                        setPreferredKind(getDefaultKind());
                        typeIndex = 0;
                    }
                    else if (hasNextSubIndex()) {
                        typeIndex = 0;
                        keyIndex = 0;
                        setPreferredKind(getDefaultKind());
                    }
                    else {
                        flags |= 0x20000L;
                    }
                }
                advanceAndSend();
            }
            return;
        }
        // advanceStep returns false only when the candidates are used up and canResume is true.
        if (!advanceStep(++candidateIndex)) {
            if (wlanInfo) {
                if (queueDrained && (view.pendingItemId == null && view.pendingRequest == null)) {
                    // Example: at retryLevel 0, the delay is 30000 ms plus a jitter of 0 to 29000
                    // ms, so 30 to 59 s. The level stops at the last index, 300000 ms.
                    final long n2 = randomBelow(30) * 1000L;
                    final long n3 = retryDelays[retryLevel];
                    timeoutTaskId = timer.schedule(this, n3 + n2);
                    hasQueued = true;
                    if (retryLevel < retryDelays.length - 1) {
                        ++retryLevel;
                    }
                    return;
                }
                // With no delayed retry (queueDrained is false, or an item or request is still pending), the
                // back-off is reset and the offline screen is shown if its model is loaded;
                // otherwise control falls through to reconnect.
                hasQueued = false;
                retryLevel = 0;
                final int n = view.offlineScreen;
                if (resources.getModelData(n, false) != null) {
                    view.showScreen(n);
                    return;
                }
            }
            else if (hasNextSubIndex()) {
                closeHandler();
                resetPending();
                return;
            }
            this.reconnect();
        }
    }

    /**
     * Any exception from the codec is logged as code 58 and reported as false.
     */
    public final boolean decodeFrame(final byte[] array, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final boolean b, final int n7, final Canvas canvas, final int n8) {
        try {
            return codec.decodeFrame(array, n, n2, n3, n4, n5, n6, b, n7, canvas, n8);
        } catch (Exception ex) {
            logger.logException((short) 58, null, ex);
            return false;
        }
    }

    /**
     * After sending any pending repeat summary, this calls closeSession(true), which shuts the
     * session down.
     */
    public final void flushErrors() {
        if (repeatCount != 0) {
            this.queueOrSend(lastSeverity, lastCode, new StringBuffer().append("(").append(repeatCount).append(" times)").append(lastMessage).toString());
            repeatCount = 0;
        }
        // Shuts down the cache worker, when one exists, before the session is closed.
        if (cacheWorker != null) {
            cacheWorker.shutdown();
        }
        this.closeSession(true);
    }

    public final void sendHandshake() {
        this.sendSessionInfo();
    }

    /**
     * The estimate is free memory plus the heap the runtime grew to once but has since released.
     * Example: peak 8 MB, total 6 MB and free 1 MB give 3 MB.
     */
    public final long updateMemory() {
        final long n = runtime.totalMemory();
        if (n > memoryPeak) {
            memoryPeak = n;
        }
        freeMemoryEstimate = runtime.freeMemory() + memoryPeak - n;
        return freeMemoryEstimate;
    }

    /**
     * Returns the last estimate as lowered by consumeMemory since the previous updateMemory.
     */
    public final long getFreeMemory() {
        return freeMemoryEstimate;
    }

    public final DataBuffer getViewfinder() {
        return viewfinder;
    }

    @Override
    public final int getVersion() {
        return 0;
    }

    public final EventPump getTaskQueue() {
        return taskQueue;
    }

    public final DataBuffer getHandler() {
        return activeHandler;
    }

    public final int getLogLevel() {
        return logLevel;
    }

    public final DataBuffer getResources() {
        return resources;
    }

    public final DataBuffer getSessionStore() {
        return sessionStore;
    }

    /**
     * A cached seed wins. Next comes a stored seed (key 35) whose timestamp (key 36) is under an
     * hour old; storeSeed caches it and resets the timestamp. Otherwise the result is derived from
     * sessionKey without caching, e.g. -1234567 % 100000 is -34567, giving 34567.
     */
    public final int getSeed() {
        if (cachedSeed == null) {
            final Integer integer = store.getInteger(35);
            final Long n = store.getLong(36);
            if (integer == null || n == null || System.currentTimeMillis() - n >= 3600000L) {
                return Math.abs(sessionKey % 100000);
            }
            this.storeSeed(integer);
            return integer;
        }
        else {
            return cachedSeed;
        }
    }

    public final SubscriptionManager getSessionHandler() {
        return sessionHandler;
    }

    /**
     * Hides are counted only while firstRun holds. checkPeriodic reads and resets the count.
     */
    public final void hideNotify() {
        if (firstRun) {
            ++hideCount;
        }
    }

    /**
     * When a delayed retry is waiting, this runs it now: clearing timeoutTaskId makes onTimer
     * ignore the scheduled firing, and an UpdateTask is queued.
     */
    public final boolean consumePending() {
        if (hasQueued) {
            timeoutTaskId = -1;
            hasQueued = false;
            taskQueue.queueRunnable(new UpdateTask(this));
            return true;
        }
        return pending;
    }

    /**
     * Needs the table built by run().
     */
    public final boolean hasHandler(final int n) {
        return handlers.get(n) != null;
    }

    /**
     * On success, saveFlags writes bits 0-1 and b2 then shuts the session down through
     * flushErrors. On failure, only code 113 is logged.
     */
    public final void onFinish(final boolean b, final boolean b2, final Exception ex) {
        if (ex == null) {
            this.saveFlags(false, b);
            if (b2) {
                this.flushErrors();
            }
            return;
        }
        logger.logException((short) 113, null, ex);
    }

    public final void consumeMemory(final long n) {
        freeMemoryEstimate -= n;
    }

    @Override
    public final void dispatch(final int n, final DataBuffer dataBuffer) {
        sendDepth = 1;
        // Setting candidateIndex to the list size means a later advanceStep(++candidateIndex) skips the
        // remaining candidate listeners, because a message has already arrived on the current one.
        candidateIndex = candidates.size;
        final DataBuffer dataBuffer2 = (DataBuffer)handlers.get(n);
        if (dataBuffer2 == null) {
            logValue((short)2, (short)47, new StringBuffer().append(Integer.toString(n)).append(",").toString(), dataBuffer.remaining() + 1);
        }
        else {
            try {
                dataBuffer2.handleMessage(n, dataBuffer);
            }
            catch (Exception ex) {
                throw new RuntimeException(new StringBuffer().append("msgCode=").append(n).append(",e=").append(ex).toString());
            }
        }
        // The first message that arrives while the handler is connected lets queued logs out and
        // switches logging to direct sends.
        if (activeHandler.isConnected()) {
            needsRefresh = false;
            this.flushPendingErrors();
        }
    }

    /**
     * Tries once, and on failure collects garbage, waits 20 ms and tries again. If the second
     * attempt also fails, null is returned. The estimate is reduced only for allocations that
     * succeeded.
     */
    public final byte[] allocate(final int n) {
        byte[] array = null;
        try {
            try {
                array = new byte[n];
                this.consumeMemory(n);
            }
            catch (Throwable t) {
                // retry once after giving the collector a chance
                System.gc();
                try {
                    Thread.sleep(20L);
                }
                catch (InterruptedException ex) {}
                array = new byte[n];
                this.consumeMemory(n);
            }
        }
        catch (Throwable t2) {}
        return array;
    }

    @Override
    public final void handleMessage(final int type, final DataBuffer dataBuffer) {
        switch (type) {
            case 45: {
                this.handleCommand(dataBuffer.readByte(), dataBuffer);
                break;
            }
            case 63: {
                sessionStore.loadFrom(dataBuffer);
                break;
            }
            case 25: {
                // Bit 0x4 means a short length and image bytes follow. Bit 0x8 means two ints
                // follow, of which the second is the render repeat count. Each part is read in its
                // own try, so sendDiagnostics still runs with whatever was read.
                final short mask = dataBuffer.readShort();
                byte[] array = null;
                Integer value = null;
                try {
                    if ((mask & 0x4) == 0x4) {
                        final short length = dataBuffer.readShort();
                        if (length != 0) {
                            array = new byte[length];
                            dataBuffer.readBytes(array);
                        }
                    }
                }
                catch (Throwable t) {
                    logger.logException((short)112, new StringBuffer().append("D1 ").append(t.toString()).toString(), t);
                }
                try {
                    if ((mask & 0x8) == 0x8) {
                        dataBuffer.readInt();
                        value = new Integer(dataBuffer.readInt());
                    }
                }
                catch (Throwable t2) {
                    logger.logException((short)112, new StringBuffer().append("D2 ").append(t2.toString()).toString(), t2);
                }
                this.sendDiagnostics(mask, array, value);
                break;
            }
            case 43: {
                final short count = dataBuffer.readShort();
                // Each entry is one short command. Command 1 asks the cache worker for a
                // benchmark, or sends zero figures when there is none. Command 2 returns the whole
                // store as message 54. Any other command is logged as code 116.
                for (int i = 0; i < count; ++i) {
                    final short command = dataBuffer.readShort();
                    if (command == 1) {
                        if (cacheWorker == null) {
                            resources.sendStorageFigures(0, 0, 0, (short)0, (short)0, 0);
                        }
                        else {
                            view.setStatus(4);
                            cacheWorker.requestBenchmark();
                        }
                    }
                    else if (command == 2) {
                        final DataBuffer dataBuffer2 = new ByteBuffer(300);
                        this.writeHeader((byte)54, dataBuffer2);
                        PropertyStore.writeProperties(dataBuffer2, this.store);
                        activeHandler.send(dataBuffer2);
                    }
                    else {
                        logger.logValue((short)3, (short)116, "", command);
                    }
                }
                break;
            }
            case 13: {
                // Every name read here is answered with its application property in message 6.
                final String[] array2 = new String[dataBuffer.readShort()];
                for (int j = 0; j < array2.length; ++j) {
                    array2[j] = dataBuffer.readString();
                }
                this.sendStringLookups(array2);
                break;
            }
            case 55: {
                this.sendTimings();
                break;
            }
            case 17: {
                // The change is logged at severity 5, which is sent only if the new level is at
                // least 5.
                logLevel = dataBuffer.readByte();
                this.logValue((short)5, (short)1, null, logLevel);
                break;
            }
            case 65: {
                final DataBuffer dataBuffer3 = new ByteBuffer(40);
                this.writeHeader((byte)64, dataBuffer3);
                activeHandler.send(dataBuffer3);
                break;
            }
            case 57: {
                // Replies with message 58, then wakes the task queue after the given number of
                // seconds and finishes the handler. needsRefresh keeps logs queued meanwhile. The
                // multiplication by 1000L is done in long.
                final int seconds = dataBuffer.readInt();
                final DataBuffer dataBuffer4 = new ByteBuffer(40);
                this.writeHeader((byte)58, dataBuffer4);
                activeHandler.send(dataBuffer4);
                needsRefresh = true;
                taskQueue.schedule(taskQueue, seconds * 1000L);
                taskQueue.post(new Command(61));
                activeHandler.finish();
                break;
            }
            case 20: {
                final String url = dataBuffer.readString();
                // The handler is closed without quitting before the URL is requested with
                // quitAfter true.
                this.closeSession(false);
                this.requestUrl(url, true);
                break;
            }
            case 64: {
                // Valid only in offline mode: the chosen key and type are saved, offline ends, and
                // a connected event is queued. Outside offline mode it logs error 142. The key is
                // logged unless it equals the empty string.
                if (offline) {
                    if (!"".equals(connectionKey)) {
                        logger.logMessage((short)4, (short)100, connectionKey);
                    }
                    this.saveState();
                    offline = false;
                    taskQueue.queueConnected();
                    break;
                }
                logger.logError((short)3, (short)142);
                break;
            }
            case 53: {
                // On the first session, the screen and view are activated. The session id is set
                // before anything else is read, and setSessionId signals the handler. Bit 0x4 of
                // the options byte carries a long for store key 3, which getStoredTime and the
                // "wp" parameter use.
                if (!this.hasSession()) {
                    screen.activate();
                    view.ready = true;
                    view.setState(2);
                }
                view.closeScreen(view.connectingScreen);
                this.setSessionId(dataBuffer.readLong());
                redirected = false;
                final byte options = dataBuffer.readByte();
                if ((options & 0x4) != 0x0) {
                    store.setLong(3, dataBuffer.readLong());
                }
                timeoutMillis = dataBuffer.readShort();
                view.serverFlags = dataBuffer.readByte();
                this.storeSeed(new Integer(dataBuffer.readInt()));
                wlanInfo = true;
                awaitingSwitch = true;
                break;
            }
            case 12: {
                final short count = dataBuffer.readShort();
                final String[] array5 = new String[count];
                final boolean[] array6 = new boolean[count];
                for (int l = 0; l < count; ++l) {
                    array5[l] = dataBuffer.readString();
                    // Each name is checked with Class.forName, and the results go back in message
                    // 5.
                    array6[l] = classExists(array5[l]);
                }
                this.sendStrings(array5, array6);
                break;
            }
            case 69: {
                // Redirect: the new seed is kept, the sub index returns to 0, and the candidate
                // search starts over on a closed handler.
                this.storeSeed(new Integer(dataBuffer.readInt()));
                redirected = true;
                subIndex = 0;
                this.closeHandler();
                this.restart();
                break;
            }
            case 34: {
                final byte options = dataBuffer.readByte();
                final String url = dataBuffer.readString();
                final boolean flag = dataBuffer.readBoolean();
                // Bit 0x1 sends the URL through the platform request path with the given flag.
                // Otherwise the platform opens it as a link.
                if ((options & 0x1) == 0x1) {
                    this.requestUrl(url, flag);
                    break;
                }
                platform.openLink(url, this);
                break;
            }
            case 54: {
                store.loadFrom(dataBuffer);
                break;
            }
            case 41: {
                final byte options = dataBuffer.readByte();
                final long id = dataBuffer.readLong();
                // The handshake is repeated only when the id matches the current session and bit
                // 0x1 is set.
                if (id == sessionId && (options & 0x1) != 0x0) {
                    this.sendSessionInfo();
                }
                break;
            }
            default: {
                // Reached for any type routed here that has no case above. It is logged as code 2.
                this.logMessage((short)2, (short)2, null);
                break;
            }
        }
    }

    /**
     * Sends message 68 with probability 1 in N, where N is session store int 9 when b is 1 and int
     * 10 otherwise. For example, N = 20 reports about one call in twenty. A missing or zero N
     * sends nothing.
     */
    public final void sendSampledReport(final byte b, final int n, final int n2, final boolean b2) {
        final Integer integer = sessionStore.getInteger((b == 1) ? 9 : 10);
        if (integer != null && integer.intValue() != 0) {
            if (randomBelow(integer.intValue()) == 0L) {
                final DataBuffer dataBuffer = new ByteBuffer(30);
                this.writeHeader((byte)68, dataBuffer);
                dataBuffer.writeByte(b);
                dataBuffer.writeInt(n);
                dataBuffer.writeInt(n2);
                dataBuffer.writeByte((byte)(b2 ? 1 : 0));
                activeHandler.send(dataBuffer);
            }
        }
    }

    @Override
    public final void registerHandlers(final IntList list) {
        list.add(12);
        list.add(13);
        list.add(17);
        list.add(64);
        list.add(65);
        list.add(25);
        list.add(53);
        list.add(41);
        list.add(34);
        list.add(20);
        list.add(43);
        list.add(45);
        list.add(54);
        list.add(55);
        list.add(57);
        list.add(63);
        list.add(69);
    }

    private void requestUrl(final String url, final boolean quitAfter) {
        platform.request(url, quitAfter, this);
    }

    /**
     * On success, saveFlags writes bits 2-3. When b2 is set, connected records the outcome before
     * flushErrors, so closeSession waits on the retry screen only after a successful call.
     */
    public final void onAuthDone(final boolean b, final boolean b2, final Exception ex) {
        if (ex == null) {
            this.saveFlags(true, b);
        }
        else {
            logger.logException((short)114, null, ex);
        }
        if (b2) {
            connected = (ex == null);
            this.flushErrors();
        }
    }

    /**
     * Runs one command byte from message 45 or from a nested command. Unknown bytes return false.
     * Known ones return true even if their body threw, because the exception is logged as code 18.
     */
    public final boolean handleCommand(final byte b, final DataBuffer dataBuffer) {
        try {
            switch (b) {
                case 3: {
                    final int itemId = dataBuffer.readInt();
                    final byte itemFlags = dataBuffer.readByte();
                    boolean opened = false;
                    final CommandItem item = view.resources.findItem(itemId, true);
                    // An unknown item is remembered with its flags and arrival time, and the
                    // view's timer checks it after 20 s. A known item that is not current is
                    // opened and acknowledged with message 7. The current item causes nothing.
                    if (item == null) {
                        // item not known yet: remember it and wait for it
                        view.pendingItemId = new Integer(itemId);
                        view.pendingItemFlags = itemFlags;
                        view.pendingSince = new Long(System.currentTimeMillis());
                        view.invalidate();
                        view.pendingTaskId = new Integer(view.timer.schedule(view, 20000L));
                    }
                    else if (view.currentItem() != item) {
                        view.openItem(itemId, item, itemFlags);
                        opened = true;
                    }
                    if (opened) {
                        final DataBuffer dataBuffer2 = new ByteBuffer(40);
                        this.writeHeader((byte)7, dataBuffer2);
                        dataBuffer2.writeInt(itemId);
                        activeHandler.send(dataBuffer2);
                    }
                    break;
                }
                case 35: {
                    final byte kind = dataBuffer.readByte();
                    final int dataId = dataBuffer.readInt();
                    final short channelId = dataBuffer.readShort();
                    final byte mode = dataBuffer.readByte();
                    final short size = dataBuffer.readShort();
                    final ByteBuffer buffer = new ByteBuffer(resources.getData(dataId, kind));
                    // The channel-to-data-id mapping is recorded before the channel opens. Command
                    // 36 removes it again.
                    sessionHandler.channelDataIds.put(channelId, new Integer(dataId));
                    sessionHandler.openChannel(channelId, buffer, mode, size);
                    break;
                }
                case 14: {
                    this.resetPending();
                    break;
                }
                case 27: {
                    // Replies with message 46 carrying this command byte and whether the screen
                    // has pointer events. The flip lets the copy read the boolean from the start.
                    final ByteBuffer byteBuffer = new ByteBuffer();
                    byteBuffer.writeBoolean(screen.hasPointerEvents());
                    final DataBuffer dataBuffer4 = new ByteBuffer();
                    this.writeHeader((byte)46, dataBuffer4);
                    dataBuffer4.writeByte(b);
                    byteBuffer.flip();
                    dataBuffer4.copyFrom(byteBuffer);
                    activeHandler.send(dataBuffer4);
                    break;
                }
                case 19: {
                    // currentItem must not be null here.
                    view.setReady(true);
                    final short position = dataBuffer.readShort();
                    view.currentItem().fireExtraCommand(position);
                    break;
                }
                case 37: {
                    final byte key = dataBuffer.readByte();
                    final int value = dataBuffer.readInt();
                    resources.flushResource(key, value);
                    break;
                }
                case 6: {
                    this.requestUrl(dataBuffer.readString(), dataBuffer.readBoolean());
                    break;
                }
                case 39: {
                    final int eventId = dataBuffer.readInt();
                    final short first = dataBuffer.readShort();
                    final short second = dataBuffer.readShort();
                    final byte kind = dataBuffer.readByte();
                    final short third = dataBuffer.readShort();
                    // The sixth field is read as a short and widened to long.
                    final long fourth = dataBuffer.readShort();
                    final int count = dataBuffer.readInt();
                    // Each int takes 4 bytes, so the count is limited to what the buffer still
                    // holds. For example, 20 remaining bytes allow at most 5.
                    if (count < 0 || count > dataBuffer.remaining() / 4) {
                        throw new IllegalArgumentException(new StringBuffer().append("count=").append(count).toString());
                    }
                    final int[] array = new int[count];
                    for (int i = 0; i < array.length; ++i) {
                        array[i] = dataBuffer.readInt();
                    }
                    recordSink.record(eventId, first, array, second, kind, third, fourth);
                    break;
                }
                case 7: {
                    final int itemId = dataBuffer.readInt();
                    view.closeItem(itemId);
                    view.setLayer(0);
                    break;
                }
                case 25: {
                    this.view.setActive(true);
                    break;
                }
                case 16: {
                    // Sends the view's last key code as a single value of type 0 to the target
                    // through an unencrypted sendRequest.
                    final int target = dataBuffer.readInt();
                    final int n = view.lastKeyCode;
                    final ObjectList values = new ObjectList();
                    final IntList types = new IntList();
                    values.add(String.valueOf(n));
                    types.add(0);
                    this.sendRequest(view.currentItemId(), target, 0, 0, values, types, false);
                    view.invalidate();
                    break;
                }
                case 38: {
                    final byte index = dataBuffer.readByte();
                    // Kind 1 (HttpChannel) takes its endpoint from session store arrays 7/8, and
                    // kind 2 from arrays 5/6. With no handler nothing happens. An index outside
                    // the arrays throws and lands in the outer catch.
                    switch (this.getHandlerKind()) {
                        case 1: {
                            activeHandler.setEndpoint(sessionStore.getStringArray(7)[index], sessionStore.getIntArray(8)[index]);
                            break;
                        }
                        case 2: {
                            activeHandler.setEndpoint(sessionStore.getStringArray(5)[index], sessionStore.getIntArray(6)[index]);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 1: {
                    this.flushErrors();
                    break;
                }
                case 17: {
                    final int imageId = dataBuffer.readInt();
                    final DataBuffer dataBuffer6 = new ByteBuffer(40);
                    this.writeHeader((byte)33, dataBuffer6);
                    dataBuffer6.writeInt(imageId);
                    activeHandler.send(dataBuffer6);
                    break;
                }
                case 36: {
                    final short channelId = dataBuffer.readShort();
                    // Only a channel that was active is dropped and acknowledged with message 61
                    // through the subscription manager's transport.
                    if (sessionHandler.activeChannels.remove(channelId) != null) {
                        sessionHandler.channelDataIds.remove(channelId);
                        final DataBuffer dataBuffer7 = new ByteBuffer();
                        sessionHandler.transport.writeHeader((byte)61, dataBuffer7);
                        dataBuffer7.writeShort(channelId);
                        sessionHandler.transport.getHandler().send(dataBuffer7);
                    }
                    break;
                }
                case 46: {
                    // Carries three nested commands, each a byte followed by length-checked bytes.
                    // The platform's answer picks one of them. Any answer other than 0, 1 or 2
                    // runs none of them, and the nested call catches its own exceptions.
                    final String first = dataBuffer.readString();
                    final String second = dataBuffer.readString();
                    final byte b13 = dataBuffer.readByte();
                    final byte[] array2 = readBytes(dataBuffer);
                    final byte b14 = dataBuffer.readByte();
                    final byte[] array3 = readBytes(dataBuffer);
                    final byte b15 = dataBuffer.readByte();
                    final byte[] array4 = readBytes(dataBuffer);
                    // the platform picks which of the three nested commands to run
                    final int choice = platform.checkCondition(first, second);
                    if (choice == 0) {
                        this.handleCommand(b13, new ByteBuffer(array2));
                        break;
                    }
                    if (choice == 1) {
                        this.handleCommand(b14, new ByteBuffer(array3));
                        break;
                    }
                    if (choice == 2) {
                        this.handleCommand(b15, new ByteBuffer(array4));
                    }
                    break;
                }
                default: {
                    return false;
                }
            }
        }
        catch (Exception ex) {
            logger.logException((short)18, new StringBuffer().append("c=").append(b).toString(), ex);
        }
        return true;
    }

    /**
     * Common header of every outgoing message: a zero short, the type byte, the current session id
     * and a zero int.
     */
    public final void writeHeader(final byte b, final DataBuffer dataBuffer) {
        dataBuffer.writeShort((short)0);
        dataBuffer.writeByte(b);
        dataBuffer.writeLong(this.getSessionIdValue());
        dataBuffer.writeInt(0);
    }

    public final int[] decodeInts(final byte[] array) {
        return codec.decodeInts(array);
    }

    /**
     * Watches only during firstRun with an HttpChannel handler. A check that finds no hide since
     * the previous one (from the second check on) ends the watch. If hides keep arriving, the
     * fourth check finds idleCount at 3, discards the handler and requests the URL with "ca".
     */
    public final void checkPeriodic() {
        if (firstRun) {
            final int handlerKind = this.getHandlerKind();
            if (handlerKind == 1) {
                if (idleCount >= 3) {
                    activeHandler.discard();
                    this.requestUrl(this.buildQuery(store.getString(15), false, true), true);
                    firstRun = false;
                }
                if (idleCount > 0 && hideCount == 0) {
                    firstRun = false;
                }
                hideCount = 0;
                ++idleCount;
            }
        }
    }

    /**
     * Always severity 1. The prefix is placed directly before the exception class name, with no
     * separator.
     */
    public final void logException(final short n, final String s, final Throwable t) {
        this.logMessage((short)1, n, new StringBuffer().append(s).append(t.getClass().getName()).append(": ").append(t.getMessage()).toString());
    }

    public final void logError(final short n, final short n2) {
        this.logMessage(n, n2, null);
    }

    /**
     * A line with the same non-null text, severity and code as the previous one only bumps
     * repeatCount, up to 100. The next distinct line, or the 101st repeat, first sends a "(N
     * times)" summary of the old line. Null texts are never merged.
     */
    public final void logMessage(final short lastSeverity, final short lastCode, final String lastMessage) {
        if (lastMessage != null && lastMessage.equals(this.lastMessage) && lastSeverity == this.lastSeverity && lastCode == this.lastCode && repeatCount < 100) {
            ++repeatCount;
            return;
        }
        if (repeatCount != 0) {
            this.queueOrSend(this.lastSeverity, this.lastCode, new StringBuffer().append("(").append(repeatCount).append(" times)").append(this.lastMessage).toString());
        }
        this.queueOrSend(lastSeverity, lastCode, lastMessage);
        this.lastSeverity = lastSeverity;
        this.lastCode = lastCode;
        this.lastMessage = lastMessage;
        repeatCount = 0;
    }

    public final void logValue(final short n, final short n2, final String s, final long n3) {
        if (s == null) {
            this.logMessage(n, n2, Long.toString(n3));
        }
        else {
            this.logMessage(n, n2, new StringBuffer().append(s).append(",").append(Long.toString(n3)).toString());
        }
    }

    /**
     * Runs on the task-queue thread, where start() queued it. Each component adds its message
     * types, and this object, the resources, the view and the subscription manager are mapped into
     * one table before restart picks a channel.
     */
    public final void run() {
        resources.loadSources();
        final DataBuffer[] array = { this, resources, view, sessionHandler };
        final IntHashTable handlers = new IntHashTable();
        for (int i = 0; i < array.length; ++i) {
            final DataBuffer dataBuffer = array[i];
            final IntList list = new IntList();
            dataBuffer.registerHandlers(list);
            for (int size = list.size(), j = 0; j < size; ++j) {
                handlers.put(list.get(j), dataBuffer);
            }
        }
        this.handlers = handlers;
        this.restart();
    }

    /**
     * Sends message 2, or message 67 when b is true. The body is one type byte plus one string for
     * each value. In the encrypted form, the plain length is written and then the body is raised
     * to the RSA exponent modulo the modulus.
     */
    public final void sendRequest(final int n, final int n2, final int n3, final int n4, final ObjectList list, final IntList list2, final boolean b) {
        if (list.size != list2.size()) {
            throw new IllegalArgumentException("list size mismatch");
        }
        final DataBuffer dataBuffer = new ByteBuffer();
        this.writeHeader(b ? ((byte)67) : ((byte)2), dataBuffer);
        dataBuffer.writeInt(n);
        dataBuffer.writeInt(n2);
        dataBuffer.writeInt(n3);
        dataBuffer.writeShort((short)n4);
        final int size = list.size;
        dataBuffer.writeShort((short)size);
        final DataBuffer dataBuffer2 = new ByteBuffer();
        for (int i = 0; i < size; ++i) {
            dataBuffer2.writeByte((byte)list2.get(i));
            dataBuffer2.writeString(ByteBuffer.orEmpty((String)list.get(i)));
        }
        dataBuffer2.flip();
        if (b) {
            final byte[] array = new byte[dataBuffer2.remaining()];
            dataBuffer2.readBytes(array);
            dataBuffer.writeInt(array.length);
            final RsaKey rsaKey = rsa;
            // The body, read as a signed big integer, must fit the modulus byte length and be
            // below the modulus, or an IllegalArgumentException is thrown.
            if (array.length > (rsaKey.modulus.bitLength() + 7) / 8) {
                throw new IllegalArgumentException(new StringBuffer().append("input too large for RSA cipher 1. inLen:").append(array.length).append("; modBitlen=").append(rsaKey.modulus.bitLength()).toString());
            }
            final java.math.BigInteger bigNumber = new java.math.BigInteger(array);
            if (bigNumber.compareTo(rsaKey.modulus) >= 0) {
                throw new IllegalArgumentException(new StringBuffer().append("input too large for RSA cipher 2. res=:").append(bigNumber).append("; mod=").append(rsaKey.modulus).toString());
            }
            final byte[] b2 = bigNumber.modPow(rsaKey.exponent, rsaKey.modulus).toByteArray();
            final int n5 = (rsaKey.modulus.bitLength() + 7) / 8;
            byte[] array2;
            // bring the result to exactly the modulus length
            if (b2[0] == 0 && b2.length > n5) {
                array2 = new byte[b2.length - 1];
                System.arraycopy(b2, 1, array2, 0, array2.length);
            }
            else if (b2.length < n5) {
                array2 = new byte[n5];
                System.arraycopy(b2, 0, array2, array2.length - b2.length, b2.length);
            }
            else {
                array2 = b2;
            }
            dataBuffer.writeBytes(array2);
        }
        else {
            dataBuffer.copyFrom(dataBuffer2);
        }
        activeHandler.send(dataBuffer);
    }

    public final void showNotify() {
    }

    /**
     * Runs once. It restores flags, key, type and installId from the store and properties, logging
     * any error as code 8 and carrying on. It then shows a first full-screen item, probes the
     * heap, starts the task-queue thread and queues run().
     */
    public final void start() {
        if (initial) {
            initial = false;
            try {
                final Long n = store.getLong(4);
                if (n != null) {
                    flags = n;
                }
                if (isRestricted()) {
                    this.setPreferredKind(1);
                }
                connectionKey = store.getString(2);
                contentType = store.getString(1);
                final String value = platform.getAppProperty("installId");
                if (value != null) {
                    installId = Long.parseLong(value);
                }
            }
            catch (Exception ex) {
                logger.logException((short)8, null, ex);
            }
            screen.activate();
            final CommandItem item = new CommandItem(screen.getWidth(), screen.getHeight(), this.view);
            item.setScrollDistance(1);
            item.setAnimationSteps(1);
            view.addItem(0, item, 0);
            this.view.ready = true;
            this.view.redraw();
            // The target is four bytes per pixel times five, plus 950000. For a 240x320 screen
            // that is 76800*4*5 + 950000 = 2486000 bytes.
            final int n1 = (screen.getHeight() * screen.getWidth() << 2) * 5 + 950000;
            memoryPeak = runtime.totalMemory();
            final int n2 = (int) (n1 - memoryPeak);
            if (n2 > 0) {
                // touch memory in chunks so the heap grows before measuring it
                System.gc();
                try {
                    Thread.sleep(100L);
                }
                catch (InterruptedException ex2) {}
                int n3 = 128000;
                final int n4 = (int)runtime.freeMemory();
                final byte[][] array = new byte[200][];
                int i = 0;
                int n5 = n2 + n4;
                // Takes blocks of 128000 bytes, halving the size after each failure down to 16000,
                // for at most 200 blocks, until the shortfall plus the free memory is used up. One
                // byte per 4096 is written so the memory is really taken.
                while (i < array.length && n5 > 0 && n3 >= 16000) {
                    try {
                        array[i] = new byte[n3];
                        int n6 = 0;
                        while (n6 < n3) {
                            array[i][n6] = (byte)n6;
                            n6 += 4096;
                        }
                        n5 -= n3;
                    }
                    catch (Throwable t) {
                        n3 >>= 1;
                    }
                    ++i;
                }
                // The peak is read while the blocks are still reachable. Collection afterwards
                // frees them.
                memoryPeak = Math.max(memoryPeak, runtime.totalMemory());
                System.gc();
                try {
                    Thread.sleep(100L);
                }
                catch (InterruptedException ex3) {}
            }
            new Thread(taskQueue).start();
            taskQueue.queueRunnable(this);
        }
    }

    @Override
    public final void onTimer(int n) {
        if (quitTaskId == n) {
            quitTaskId = -1;
            stopAndQuit();
        }
        else if (timeoutTaskId == n) {
            timeoutTaskId = -1;
            this.resetPending();
            hasQueued = false;
        }
    }

    /**
     * The stored flags byte (key 5) has two 2-bit fields. b true sets bits 2-3 to 0x4 or 0x8, and
     * b false sets bits 0-1 to 0x1 or 0x2; the other field is kept. Example: stored 0x05 with
     * (false, false) becomes 0x04 | 0x02 = 0x06.
     */
    private void saveFlags(final boolean b, final boolean b2) {
        final byte storedFlags = this.getStoredFlags();
        byte b3;
        if (b) {
            if (b2) {
                b3 = (byte)((storedFlags & 0xFFFFFFF3) | 0x4);
            }
            else {
                b3 = (byte)((storedFlags & 0xFFFFFFF3) | 0x8);
            }
        }
        else if (b2) {
            b3 = (byte)((storedFlags & 0xFFFFFFFC) | 0x1);
        }
        else {
            b3 = (byte)((storedFlags & 0xFFFFFFFC) | 0x2);
        }
        store.setLong(5, (long)b3);
    }

    public final void resync() {
        this.resetPending();
        this.sendTimings();
    }

    /**
     * -1 when key 3 is absent. buildQuery adds "wp" only for other values.
     */
    private long getStoredTime() {
        final Long n = store.getLong(3);
        if (n == null) {
            return -1L;
        }
        return n;
    }

    /**
     * Adds a bare flag parameter, with no value, only when b is true.
     */
    private static void appendParam(final StringBuffer sb, final String s, final boolean b) {
        if (b) {
            sb.append('&');
            sb.append(s);
        }
    }

    /**
     * Rejects negative lengths and lengths beyond the remaining bytes before allocating.
     */
    private static byte[] readBytes(final DataBuffer dataBuffer) {
        final int length = dataBuffer.readInt();
        if (length < 0 || length > dataBuffer.remaining()) {
            throw new IllegalArgumentException(new StringBuffer().append("length=").append(length).toString());
        }
        final byte[] array = new byte[length];
        dataBuffer.readBytes(array);
        return array;
    }

    /**
     * Example: ("g", "7", true) gives "?g=7", and with false it gives "&g=7".
     */
    private static String buildUrl(final String s, final String s2, final boolean b) {
        final StringBuffer sb = new StringBuffer();
        sb.append(b ? "?" : "&");
        sb.append(s);
        sb.append("=");
        sb.append(s2);
        return sb.toString();
    }

    /**
     * Any Throwable, linkage errors included, counts as the class being absent.
     */
    private static boolean classExists(final String s) {
        boolean b = false;
        try {
            Class.forName(s);
            b = true;
        }
        catch (Throwable t) {
            b = false;
        }
        return b;
    }

    private void switchHandler(final ChannelListener channelListener) {
        // A new handler is built when there is none, in offline mode, or when the kind changes.
        // Kind 1 uses store arrays 31/32 and other kinds use 29/30, both at subIndex. Otherwise
        // the existing handler only takes the new listener.
        if (activeHandler == null || offline || channelListener.kind != this.getHandlerKind()) {
            this.stopCurrent();
            if (channelListener.kind == 1) {
                activeHandler = new HttpChannel(taskQueue, logger, timer, this, this, store.getStringArray(31)[subIndex], store.getIntArray(32)[subIndex], display, channelListener);
            }
            else {
                activeHandler = new ReconnectHandler(taskQueue, logger, timer, this, this, display, store.getStringArray(29)[subIndex], store.getIntArray(30)[subIndex], channelListener);
            }
        }
        else {
            activeHandler.setListener(channelListener);
        }
        taskQueue.queueRunnable(new UpdateTask(this));
    }

    /**
     * Answers message 25 with message 26. Under bit 0x4 it times a second codec decode (n4) and a
     * second screen decode (n3), where n3 is -1 if the decode fails. Under bit 0x8 it times the
     * requested number of renderFrame calls (n6). Only the sections whose bits are set are
     * written.
     */
    private void sendDiagnostics(final short n, final byte[] array, final Integer n2) {
        boolean b = false;
        long n3 = 0L;
        long n4 = 0L;
        view.setStatus(3);
        view.redraw();
        try {
            if ((n & 0x4) != 0x0) {
                final CacheEntry frame = CacheEntry.create(0, array);
                CacheEntry.readHeader(frame);
                if (frame != null && frame.getEnd() > 0) {
                    final Canvas surface = view.canvas;
                    final int[] pixels = surface.pixels;
                    final byte[] data = frame.getBytes();
                    // first pass warms up, the second one is timed
                    this.decodeFrame(data, 0, 0, 0, 0, 0, 0, false, 0, surface, 1000);
                    final long currentTimeMillis = System.currentTimeMillis();
                    this.decodeFrame(data, 0, 0, 0, 0, 0, 0, false, 0, surface, 1000);
                    n4 = System.currentTimeMillis() - currentTimeMillis;
                    try {
                        final int start = frame.getStart();
                        final int width = frame.getWidth();
                        final int height = frame.getHeight();
                        final int n5 = frame.getEnd() - start + 1;
                        screen.decodeImage(data, n5, width, 0, 0, height, pixels);
                        final long currentTimeMillis2 = System.currentTimeMillis();
                        b = screen.decodeImage(data, n5, width, 0, 0, height, pixels);
                        for (int i = 0; i < height; ++i) {
                            // Copies row i onto row 2i modulo the height; with height 4, rows 0 to
                            // 3 go to rows 0, 2, 0, 2. This runs inside the timed section.
                            System.arraycopy(pixels, i * width, pixels, (i << 1) * width % (width * height), width);
                        }
                        n3 = System.currentTimeMillis() - currentTimeMillis2;
                    }
                    catch (Exception ex) {
                        n3 = -1L;
                    }
                    view.setLayer(0);
                    view.redraw();
                    if (!b) {
                        n3 = -1L;
                    }
                }
                else {
                    logger.logError((short)2, (short)87);
                }
            }
        }
        catch (Throwable t2) {
            logger.logException((short)112, new StringBuffer().append("D3 ").append(t2.toString()).toString(), t2);
            n4 = (n3 = -1L);
        }
        long n6 = 0L;
        try {
            if ((n & 0x8) == 0x8 && n2 != null) {
                try {
                    final long currentTimeMillis3 = System.currentTimeMillis();
                    for (int intValue = n2; intValue > 0; --intValue) {
                        screen.renderFrame();
                    }
                    n6 = System.currentTimeMillis() - currentTimeMillis3;
                }
                catch (Exception ex2) {
                    n6 = -1L;
                    logger.logException((short)87, null, ex2);
                }
            }
        }
        catch (Throwable t3) {
            logger.logException((short)112, new StringBuffer().append("D4 ").append(t3.toString()).toString(), t3);
            n6 = -1L;
        }
        final DataBuffer dataBuffer = new ByteBuffer(40);
        this.writeHeader((byte)26, dataBuffer);
        dataBuffer.writeShort(n);
        if ((n & 0x4) == 0x4) {
            dataBuffer.writeBoolean(b);
            dataBuffer.writeInt((int)n3);
            dataBuffer.writeInt((int)n4);
        }
        if ((n & 0x8) == 0x8) {
            dataBuffer.writeLong(0L);
            dataBuffer.writeLong(n6);
        }
        activeHandler.send(dataBuffer);
    }

    private void reconnect() {
        // Same query as the start page, but without "cna".
        this.requestUrl(this.buildQuery(store.getString(15), false, false), true);
    }

    private void queueOrSend(final short n, final short n2, final String s) {
        // A severity is kept only when it is at most logLevel. It is sent at once only when a
        // connected handler is no longer waiting on needsRefresh, with older queued entries first
        // to keep their order. Otherwise it takes one of ten slots. Severities of 0 or below are
        // also printed, whatever the level.
        if (logLevel >= n) {
            if (!needsRefresh && activeHandler.isConnected()) {
                this.flushPendingErrors();
                this.sendError(n, n2, s);
            }
            else if (queueCount < 10) {
                pendingTexts[queueCount] = s;
                pendingSeverities[queueCount] = n;
                pendingCodes[queueCount] = n2;
                ++queueCount;
            }
        }
        if (n <= 0) {
            System.out.println(new StringBuffer().append(n).append(",").append(n2).append(",").append(s).toString());
        }
    }

    /**
     * Returns true when it started something: the candidate at index, or offline mode when
     * resuming is impossible. Entering offline mode resets the key, type and retry state to
     * defaults before the first offline attempt.
     */
    private boolean advanceStep(final int index) {
        if (index < candidates.size) {
            this.switchHandler((ChannelListener)candidates.get(index));
            return true;
        }
        if (!this.canResume()) {
            offline = true;
            this.setPreferredKind(this.getDefaultKind());
            flags &= ~0x20000L;
            keyIndex = 0;
            typeIndex = 0;
            view.setState(1);
            this.advanceAndSend();
            return true;
        }
        return false;
    }

    private void stopAndQuit() {
        // The task-queue loop flag is cleared before the platform quits.
        taskQueue.running = false;
        platform.quit();
    }

    private long getChannelId() {
        // The channelId property wins if it parses. Otherwise the value is store long 34, then
        // store int 10.
        final String value = platform.getAppProperty("channelId");
        if (value != null) {
            try {
                return Long.parseLong(value);
            }
            catch (NumberFormatException ex) {}
        }
        final Long n = store.getLong(34);
        if (n == null) {
            return store.getInteger(10).intValue();
        }
        return n;
    }

    private int getPreferredKind() {
        // 1 when bit 0x10000 is set, 2 otherwise. setPreferredKind(1) sets that bit, and any other
        // value clears only it.
        return ((flags & 0x10000L) == 0x0L) ? 2 : 1;
    }

    /**
     * 0 when there is no handler. resetPending treats these kinds as bits, with 3 meaning both.
     */
    private int getHandlerKind() {
        if (activeHandler instanceof HttpChannel) {
            return 1;
        }
        if (activeHandler instanceof ReconnectHandler) {
            return 2;
        }
        return 0;
    }

    /**
     * Parameters are added in a fixed order. With g=7, channel 12 and no flags set, the base gains
     * "?g=7&c=12&i=-1&s=-1" when installId and sigid are unset.
     */
    private String buildQuery(final String s, final boolean b, final boolean b2) {
        final StringBuffer sb = new StringBuffer(s);
        sb.append(buildUrl("g", String.valueOf(store.getInteger(11).intValue()), true));
        sb.append(buildUrl("c", String.valueOf(this.getChannelId()), false));
        appendParam(sb, "ca", b2);
        appendParam(sb, "h", this.getPreferredKind() == 1);
        sb.append(buildUrl("i", String.valueOf(installId), false));
        appendParam(sb, "wli", wlanInfo);
        appendParam(sb, "wp", this.getStoredTime() != -1L);
        appendParam(sb, "cna", b);
        sb.append(buildUrl("s", String.valueOf(this.getSigId()), false));
        return sb.toString();
    }

    /**
     * 30 s, 2 min and 5 min, indexed by retryLevel.
     */
    private static final long[] retryDelays;

    /**
     * Restricted sessions use kind 1, all others kind 2.
     */
    private int getDefaultKind() {
        if (this.isRestricted()) {
            return 1;
        }
        return 2;
    }

    /**
     * Low byte of store long 5, or 0 when it is absent.
     */
    private byte getStoredFlags() {
        final Long n = store.getLong(5);
        byte b = 0;
        if (n != null) {
            b = (byte)(n & 0xFFL);
        }
        return b;
    }

    /**
     * Pairs with the lock in setSessionId.
     */
    private long getSessionIdValue() {
        synchronized (lock) {
            return sessionId;
        }
    }

    private byte getSigId() {
        // -1 when the property is missing or empty, or when it does not parse as a byte, for
        // example "300".
        byte b = -1;
        final String value = platform.getAppProperty("sigid");
        if (value != null && value.length() > 0) {
            try {
                b = Byte.parseByte(value);
            }
            catch (NumberFormatException ex) {}
        }
        return b;
    }

    private boolean isRetryPending() {
        return (flags & 0x20000L) != 0x0L;
    }

    private boolean hasSession() {
        return sessionId != 0L;
    }

    private boolean isRestricted() {
        return (flags & 0x40000L) != 0x0L;
    }

    /**
     * With a retry pending, the current choice is saved and the reconnect URL is requested.
     * Otherwise the key and type at the current indices become a listener of the preferred kind.
     */
    private void advanceAndSend() {
        if (this.isRetryPending()) {
            this.saveState();
            this.reconnect();
            return;
        }
        contentType = store.getStringArray(14)[typeIndex];
        connectionKey = store.getStringArray(12)[keyIndex];
        this.switchHandler(new ChannelListener(this.getPreferredKind(), connectionKey, contentType));
    }

    /**
     * The increment stays even when the result is false, so subIndex then equals the array length
     * until message 69 sets it back to 0.
     */
    private boolean hasNextSubIndex() {
        return ++subIndex < store.getStringArray(29).length;
    }

    private void closeHandler() {
        // The handler is shut down and cleared only after resetState, because stopCurrent still
        // calls reset on it.
        activeHandler.discard();
        this.resetState();
        activeHandler = null;
        awaitingSwitch = false;
    }

    /**
     * The id is cleared first. setSessionId(0) does not signal the handler, and reset comes after.
     */
    private void stopCurrent() {
        this.setSessionId(0L);
        if (activeHandler != null) {
            activeHandler.reset();
        }
    }

    /**
     * hasSession is captured before stopCurrent clears the id. Only when a session existed are the
     * resources reset and reloaded and the view put in state 1. The session store and channel maps
     * are always replaced or cleared.
     */
    private void resetState() {
        final boolean hasSession = this.hasSession();
        this.stopCurrent();
        view.reset();
        sessionStore = new PropertyStore(logger);
        sessionHandler.activeChannels.clear();
        sessionHandler.channelDataIds.clear();
        if (hasSession) {
            resources.resetState();
            if (resources.cacheIndex[0] != null) {
                resources.cacheIndex[0].reset();
            }
            resources.loadSources();
            view.setState(1);
        }
    }

    private void sendStrings(final String[] array, final boolean[] array2) {
        final DataBuffer dataBuffer = new ByteBuffer(40);
        this.writeHeader((byte)5, dataBuffer);
        dataBuffer.writeShort((short)array.length);
        for (int i = 0; i < array.length; ++i) {
            dataBuffer.writeString(ByteBuffer.orEmpty(array[i]));
            dataBuffer.writeBoolean(array2[i]);
        }
        activeHandler.send(dataBuffer);
    }

    /**
     * Sends how many ms have passed since the last input, the last hide and the last show.
     */
    private void sendTimings() {
        final DataBuffer dataBuffer = new ByteBuffer(40);
        this.writeHeader((byte)56, dataBuffer);
        final long currentTimeMillis = System.currentTimeMillis();
        dataBuffer.writeLong(currentTimeMillis - taskQueue.getLastInputTime());
        dataBuffer.writeLong(currentTimeMillis - taskQueue.getHideTime());
        dataBuffer.writeLong(currentTimeMillis - taskQueue.getShowTime());
        activeHandler.send(dataBuffer);
    }

    /**
     * A null text is written as a bare short 0 in place of the string.
     */
    private void sendError(final short n, final short n2, final String s) {
        final DataBuffer dataBuffer = new ByteBuffer(40);
        this.writeHeader((byte)4, dataBuffer);
        dataBuffer.writeShort(n);
        dataBuffer.writeShort(n2);
        if (s == null) {
            dataBuffer.writeShort((short)0);
        }
        else {
            dataBuffer.writeString(s);
        }
        activeHandler.send(dataBuffer);
    }

    /**
     * Builds the handshake (message 1) with its own header layout. Because resetState runs first,
     * the session id written here is always 0. A nonzero subIndex sets bit 0x1 and adds the first
     * host and port of arrays 31/32. The handler must exist, since its listener address is sent.
     */
    private void sendSessionInfo() {
        this.resetState();
        final DataBuffer dataBuffer = new ByteBuffer(122);
        dataBuffer.writeShort((short)0);
        dataBuffer.writeByte((byte)1);
        dataBuffer.writeInt(147);
        dataBuffer.writeLong(this.getStoredTime());
        dataBuffer.writeLong(installId);
        dataBuffer.writeLong(this.getChannelId());
        dataBuffer.writeShort(store.getInteger(11).shortValue());
        dataBuffer.writeLong(this.getSessionIdValue());
        dataBuffer.writeInt(0);
        dataBuffer.writeShort((short)screen.getWidth());
        dataBuffer.writeShort((short)screen.getHeight());
        dataBuffer.writeLong(this.updateMemory());
        dataBuffer.writeLong(memoryPeak);
        dataBuffer.writeBoolean(false);
        dataBuffer.writeByte(this.getStoredFlags());
        dataBuffer.writeByte(this.getSigId());
        dataBuffer.writeInt(sessionKey);
        // One revision per model, in the order of the keys returned.
        final int[] keys = resources.models.keys();
        dataBuffer.writeShort((short)keys.length);
        for (int i = 0; i < keys.length; ++i) {
            dataBuffer.writeInt(resources.getModel(keys[i]).revision);
        }
        dataBuffer.writeInt(-1);
        dataBuffer.writeInt(-1);
        dataBuffer.writeLong(System.currentTimeMillis());
        final boolean b2 = this.subIndex != 0;
        dataBuffer.writeByte((byte)(0x0 | (redirected ? 2 : 0) | (b2 ? 1 : 0)));
        if (b2) {
            dataBuffer.writeString(store.getStringArray(31)[0]);
            dataBuffer.writeShort((short)store.getIntArray(32)[0]);
        }
        dataBuffer.writeString(activeHandler.getListener().address);
        dataBuffer.writeByte(store.getInteger(33).byteValue());
        final String name = platform.getPlatformName();
        dataBuffer.writeString((name == null) ? "" : name);
        activeHandler.send(dataBuffer);
    }

    private void flushPendingErrors() {
        for (int i = 0; i < queueCount; ++i) {
            // Queued entries are marked as sent late.
            this.sendError(pendingSeverities[i], pendingCodes[i], new StringBuffer().append(pendingTexts[i]).append(" (OFFLINE)").toString());
        }
        queueCount = 0;
    }

    private void sendStringLookups(final String[] array) {
        final DataBuffer dataBuffer = new ByteBuffer(40);
        this.writeHeader((byte)6, dataBuffer);
        dataBuffer.writeShort((short)array.length);
        for (int i = 0; i < array.length; ++i) {
            final String s = array[i];
            final String value = platform.getAppProperty(s);
            dataBuffer.writeString(ByteBuffer.orEmpty(s));
            final boolean b2 = value != null;
            dataBuffer.writeBoolean(b2);
            if (b2) {
                dataBuffer.writeString(ByteBuffer.orEmpty(value));
            }
        }
        activeHandler.send(dataBuffer);
    }

    /**
     * Only kind 1 sets bit 0x10000. Any other value clears that bit alone.
     */
    private void setPreferredKind(final int n) {
        flags = ((n == 1) ? (flags | 0x10000L) : (flags & 0xFFFFFFFFFFFEFFFFL));
    }

    /**
     * The deferred bracket writes the seed and its timestamp together. getSeed trusts the seed for
     * an hour from this timestamp.
     */
    private void storeSeed(final Integer n) {
        cachedSeed = n;
        store.setDeferred(true);
        store.setSeed(cachedSeed);
        store.setLong(36, System.currentTimeMillis());
        store.setDeferred(false);
    }

    /**
     * Kinds allowed: the current handler's kind while awaitingSwitch, kind 1 when restricted, or
     * both. If resuming is possible, the preferred kind comes first and kind 1 follows as a
     * fallback; for example, both allowed with preferred 2 gives [2, 1]. An empty list makes
     * advanceStep(0) enter offline mode or do nothing.
     */
    private void resetPending() {
        int kinds;
        if (awaitingSwitch) {
            kinds = this.getHandlerKind();
        }
        else if (this.isRestricted()) {
            kinds = 1;
        }
        else {
            kinds = 3;
        }
        candidates.clear();
        if (this.canResume()) {
            final int preferredKind = this.getPreferredKind();
            if ((kinds & preferredKind) != 0x0) {
                candidates.add(new ChannelListener(preferredKind, connectionKey, contentType));
            }
            if (preferredKind != 1 && (kinds & 0x1) != 0x0) {
                candidates.add(new ChannelListener(1, connectionKey, contentType));
            }
        }
        this.advanceStep(candidateIndex = 0);
    }

    private void restart() {
        // View state 0 is set before the candidate search begins.
        view.setState(0);
        this.resetPending();
    }

    /**
     * Writes flags, key and type to keys 4, 2 and 1, the keys that start and canResume read.
     */
    private void saveState() {
        store.setDeferred(true);
        store.setLong(4, flags);
        store.setString(2, connectionKey);
        store.setString(1, contentType);
        store.setDeferred(false);
    }

    private void setSessionId(final long sessionId) {
        // The id is written under the lock. signalWritable needs a handler whenever the id is
        // not zero.
        synchronized (lock) {
            this.sessionId = sessionId;
        }
        if (this.hasSession()) {
            activeHandler.signalWritable();
        }
    }

    /**
     * Needs a stored key and type and no pending retry.
     */
    private boolean canResume() {
        return store.getString(2) != null && store.getString(1) != null && !this.isRetryPending();
    }

    /**
     * Lets code outside an instance set the value that consumePending returns.
     */
    static boolean setPending(final GameSession session, final boolean value) {
        session.pending = value;
        return value;
    }

    static DataBuffer activeHandlerOf(final GameSession session) {
        return session.activeHandler;
    }

    static {
        retryDelays = new long[] { 30000L, 120000L, 300000L };
    }
}
