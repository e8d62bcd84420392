/*
 * Runs a single background thread that carries out store commands one at a time and reports each
 * outcome to the sink. Callers post typed commands through enqueue; run takes them in order and
 * asks the store for reads, writes, removals, syncs, counts or a timed benchmark. Store commands
 * (type 202) wait in a separate queue that run serves only while state reports paused, and they
 * get precedence over mainQueue at that time. Both queues are guarded by the mainQueue monitor.
 * When the store is not ready, most commands get a fallback reply instead of touching it.
 */
package unnamed;

public final class CommandThread extends Thread implements DataBuffer {
    /**
     * One shared stop command; its type 205 makes run clear running and close the store.
     */
    private static final Object stopMarker = new Command(205);
    private final Display2 state;
    private final DataBuffer sink;
    private boolean running = true;
    private final DataBuffer errors;
    private final DataBuffer store;
    private final ObjectList mainQueue = new ObjectList();
    private final DataBuffer cache;
    /**
     * Holds only type 202 commands, guarded by the mainQueue lock rather than its own.
     */
    private final ObjectList priorityQueue = new ObjectList();

    public CommandThread(DataBuffer errors, DataBuffer sink, DataBuffer store,
                         Display2 state, DataBuffer cache) {
        this.errors = errors;
        this.sink = sink;
        this.store = store;
        this.state = state;
        this.cache = cache;
        // Priority 1 is the lowest Java thread priority; every field is assigned before start, so
        // run sees them all set.
        setPriority(1);
        start();
    }

    public final void requestFlush() {
        enqueue(new Command(204));
    }

    public final void shutdown() {
        // Pending main commands are dropped so the stop marker comes next, but priorityQueue is
        // kept, and while paused its store commands are still taken before the stop.
        synchronized (mainQueue) {
            mainQueue.clear();
            mainQueue.add(stopMarker);
            mainQueue.notifyAll();
        }
    }

    public final void requestRead(long key, int arg) {
        enqueue(new Command(201, key, arg, (byte) 1));
    }

    public final void requestStatus() {
        enqueue(new Command(207));
    }

    public final void requestStore(int arg) {
        // Goes to priorityQueue without a notify, so the thread only notices it after wakeUp or
        // another command wakes it.
        enqueue(new Command(202, arg, (byte) 1));
    }

    public final void wakeUp() {
        synchronized (mainQueue) {
            // Needed because enqueue never notifies for store commands; nothing happens when that
            // queue is empty.
            if (!priorityQueue.isEmpty()) mainQueue.notifyAll();
        }
    }

    public final void requestRemove(long key, int arg, byte flags) {
        enqueue(new Command(203, key, arg, flags));
    }

    public final void run() {
        while (running) {
            try {
                Command next = null;
                synchronized (mainQueue) {
                    // The thread waits only when mainQueue is empty. While paused it skips the
                    // wait if store commands are pending; while not paused it waits even then,
                    // since they would not be served. After a wait both checks below can find
                    // nothing, leaving next null and simply looping again.
                    if (mainQueue.isEmpty()) {
                        if (state.isPaused()) {
                            if (priorityQueue.isEmpty()) try {
                                mainQueue.wait();
                            } catch (InterruptedException e) {
                            }
                        } else try {
                            mainQueue.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    // Pause state is read again after waking, because it may have changed during
                    // the wait.
                    if (state.isPaused() && !priorityQueue.isEmpty()) {
                        next = (Command) priorityQueue.removeAt(0);
                    } else if (!mainQueue.isEmpty()) {
                        next = (Command) mainQueue.removeAt(0);
                    }
                }
                if (next != null) {
                    if (store.isReady()) {
                        switch (next.type) {
                            case 201: {
                                byte[] data;
                                // A null from the store is reported as a missing blob with the
                                // same key, int and byte the caller gave.
                                if ((data = store.get(next.longValue)) == null) {
                                    sink.queueBlobMissing(next.longValue, next.intValue, next.byteValue);
                                } else {
                                    sink.queueData(next.longValue, data, next.intValue, next.byteValue);
                                }
                                break;
                            }
                            case 202: {
                                byte[] data;
                                // The loop body runs at most once, since both paths break; a null
                                // from the cache sends no reply at all.
                                while ((data = cache.get(next.intValue, next.byteValue)) != null) {
                                    long newKey;
                                    // A key of -1 from put means the store refused the data.
                                    if ((newKey = store.put(data)) == -1L) {
                                        sink.queueNotStored(next.intValue, next.byteValue);
                                        break;
                                    }
                                    sink.queueBlobStored(newKey, next.intValue, next.byteValue);
                                    break;
                                }
                                break;
                            }
                            case 203:
                                store.remove(next.longValue);
                                sink.queueBlobRemoved(next.longValue, next.intValue, next.byteValue);
                                break;
                            case 204:
                                store.sync();
                                sink.queueSynced();
                                break;
                            case 205:
                                // The loop ends after this pass, so the thread exits once the
                                // store is closed.
                                running = false;
                                store.close();
                                break;
                            case 206: {
                                // timed write, read and remove of growing test blocks
                                int count = next.intValue;
                                int totalIn = 0;
                                int totalOut = 0;
                                short hitsIn = 0;
                                short hitsOut = 0;
                                int timeIn = 0;
                                int timeOut = 0;
                                final long[] keys = new long[count];
                                int stored;
                                for (stored = 0; stored < count; stored++) {
                                    byte[] data;
                                    final int size;
                                    // Block n, counted from 0, is (n + 1) * 1000 bytes. For the
                                    // count of 3 from requestBenchmark that gives 1000, 2000 and
                                    // 3000 bytes, 6000 in all.
                                    data = new byte[size = (stored + 1) * 1000];
                                    final long start = System.currentTimeMillis();
                                    final long storedKey = store.put(data);
                                    final long end = System.currentTimeMillis();
                                    // Stops at the first refused put, so stored counts only the
                                    // blocks that got keys; only those are read back and removed.
                                    if (storedKey == -1L) break;
                                    totalIn += size;
                                    hitsIn++;
                                    // Millisecond differences are summed into int totals, as are
                                    // the byte counts; with count 3 the write total is 6000 if
                                    // every put succeeds.
                                    timeIn += end - start;
                                    keys[stored] = storedKey;
                                }
                                for (int n = 0; n < stored; n++) {
                                    final long start = System.currentTimeMillis();
                                    byte[] data = store.get(keys[n]);
                                    final long end = System.currentTimeMillis();
                                    if (data != null) {
                                        timeOut += end - start;
                                        hitsOut++;
                                        totalOut += data.length;
                                    }
                                }
                                for (int n = 0; n < stored; n++) store.remove(keys[n]);
                                // Read totals come before write totals in this call, the reverse
                                // of the order the loops ran.
                                sink.queueBenchmark(totalOut, totalIn, timeOut, hitsOut, hitsIn, timeIn);
                                break;
                            }
                            case 207:
                                sink.queueBlobCount(store.count());
                                break;
                            default:
                                // Unknown command types are logged with codes 2 and 115 and the
                                // type itself.
                                errors.logValue((short) 2, (short) 115, null, next.type);
                                break;
                        }
                        // Checked after every command, so a command that leaves the store not
                        // ready is also followed by this notice.
                        if (!store.isReady()) sink.queueStoreNotReady();
                    } else {
                        // Without a ready store, reads report missing, stores and removals are
                        // dropped silently, sync and stop still reach the store, the benchmark
                        // reports not ready and the count reports zero.
                        switch (next.type) {
                            case 201:
                                sink.queueBlobMissing(next.longValue, next.intValue, next.byteValue);
                                break;
                            case 202:
                            case 203:
                                break;
                            case 204:
                                store.sync();
                                sink.queueSynced();
                                break;
                            case 205:
                                running = false;
                                store.close();
                                break;
                            case 206:
                                sink.queueStoreNotReady();
                                break;
                            case 207:
                                sink.queueBlobCount(0);
                                break;
                            default:
                                errors.logValue((short) 2, (short) 115, null, next.type);
                                break;
                        }
                    }
                    // Gives other threads a turn between commands.
                    Thread.yield();
                }
            } catch (Throwable e) {
                try {
                    errors.logException((short) 125, e.toString(), e);
                } catch (Throwable e1) {
                }
            }
        }
    }

    public final void requestBenchmark() {
        enqueue(new Command(206, 3));
    }

    private void enqueue(Command command) {
        synchronized (mainQueue) {
            // Only store commands go aside; every other type lands in mainQueue and wakes the
            // waiting thread.
            if (command.type == 202) priorityQueue.add(command);
            else {
                mainQueue.add(command);
                mainQueue.notifyAll();
            }
        }
    }

}
