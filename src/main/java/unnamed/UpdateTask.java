package unnamed;

/**
 * The deferred connection step: marks the session pending while the active channel connects.
 */
final class UpdateTask implements Runnable {
    private final GameSession session;

    UpdateTask(GameSession session) {
        this.session = session;
    }

    public final void run() {
        GameSession.setPending(session, true);
        DataBuffer handler = GameSession.activeHandlerOf(session);
        if (handler != null) {
            handler.connect();
        }
        GameSession.setPending(session, false);
    }
}
