/*
 * A mutable record whose final type picks which of its plain fields carry data. Every constructor
 * chains down to Command(int), so type is set before any field. The constructors that take no type
 * argument fix it themselves: 51 for stored data, 55 for the six-number form, 8 and 60 for flags,
 * 40 for a Runnable, 4, 20 and 31, and 62 through commandFor.
 */
package unnamed;

/**
 * One queued event of EventPump, or one store command of CommandThread. type says which fields
 * are used.
 */
final class Command {
    final int type;
    int intValue;
    int secondInt;
    int thirdInt;
    int fourthInt;
    long longValue;
    byte byteValue;
    byte[] data;
    boolean firstFlag;
    boolean secondFlag;
    short code;
    short level;
    String message;
    Throwable error;
    Runnable task;
    DataBuffer source;
    DataBuffer target;
    CommandItem receiver;
    long dueTime;
    int id;

    Command(int type) {
        this.type = type;
    }

    Command(int type, int intValue) {
        this(type);
        this.intValue = intValue;
    }

    Command(int type, int intValue, int secondInt) {
        this(type, intValue);
        this.secondInt = secondInt;
    }

    /**
     * Java chooses this over the (int, int, int) form only when the third argument's static type
     * is byte, so a plain int literal there sets secondInt instead of byteValue.
     */
    Command(int type, int intValue, byte byteValue) {
        this(type, intValue);
        this.byteValue = byteValue;
    }

    Command(int type, long longValue, int intValue, byte byteValue) {
        this(type, intValue, byteValue);
        this.longValue = longValue;
    }

    Command(long longValue, byte[] data, int intValue, byte byteValue) {
        this(51, longValue, intValue, byteValue);
        this.data = data;
    }

    Command(int intValue, int secondInt, int thirdInt, short code, short level, int fourthInt) {
        this(55, intValue, secondInt);
        this.thirdInt = thirdInt;
        this.code = code;
        this.level = level;
        this.fourthInt = fourthInt;
    }

    Command(boolean firstFlag, boolean secondFlag) {
        this(8);
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }

    Command(boolean firstFlag) {
        this(60);
        this.firstFlag = firstFlag;
    }

    Command(Runnable task) {
        this(40);
        this.task = task;
    }

    /**
     * The int goes into secondInt, not intValue, so code that reads a type 4 command must look
     * there.
     */
    Command(int secondInt, DataBuffer source) {
        this(4);
        this.secondInt = secondInt;
        this.source = source;
    }

    Command(short code, String message, Throwable error) {
        this(20);
        this.code = code;
        this.message = message;
        this.error = error;
    }

    Command(int type, short level, short code, String message, long longValue) {
        this(type);
        this.level = level;
        this.code = code;
        this.message = message;
        this.longValue = longValue;
    }

    /** A timer: due at dueTime, it calls target.onTimer(id). */
    Command(DataBuffer target, long dueTime, int id) {
        this(31);
        this.target = target;
        this.dueTime = dueTime;
        this.id = id;
    }

    /** The command id of an item, fired when the platform hands this back to EventPump.submit. */
    static Command commandFor(CommandItem item, short id) {
        Command command = new Command(62);
        command.receiver = item;
        command.code = id;
        return command;
    }

    final boolean isDue() {
        // Compares wall-clock milliseconds: dueTime 1000 is not due at 999 and is due from 1000
        // on. A command built without a dueTime holds 0, so it is due at once.
        return System.currentTimeMillis() >= dueTime;
    }
}
