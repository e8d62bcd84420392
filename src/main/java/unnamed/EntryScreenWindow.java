package unnamed;

/**
 * Stand-in for two devices a desktop lacks: the camera's viewfinder (CommandItem commands 31 to
 * 34, through GameSession.getViewfinder()) and the address book (GameSession command 39, the record
 * sink). It lets the code run: it prints what it is asked to do, shows no camera and takes no
 * picture (so the capture command is never handed back), and stores no contact.
 */
final class EntryScreenWindow implements DataBuffer {
    public final void configure(boolean first, boolean second, short x, short y, short width, short height, Command onCapture) {
        System.out.println("viewfinder stand-in: configure " + first + " " + second + " at " + x + "," + y + " " + width + "x" + height);
    }

    public final void update(int id, String text, int value, Command first, Command second, Command third) {
        System.out.println("viewfinder stand-in: update " + id + " " + text + " " + value);
    }

    public final void reset() {
        System.out.println("viewfinder stand-in: reset");
    }

    public final void setFlag(boolean flag) {
        System.out.println("viewfinder stand-in: flag " + flag);
    }

    public final void record(int eventId, short first, int[] values, short second, byte kind, short third, long fourth) {
        System.out.println("address book stand-in: record " + eventId + " kind " + kind + ", " + values.length + " values");
    }
}
