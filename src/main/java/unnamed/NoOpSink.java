package unnamed;

final class NoOpSink implements DataBuffer
{
    public final void queueInit()
    {
    }

    public final void queueRestart()
    {
    }

    public final void queueSuspend()
    {
    }

    public final void queueResume()
    {
    }

    public final void queueFlags(final boolean queueDrained, final boolean wasActive)
    {
    }

    public final void queueEnd()
    {
    }

    public final void queueCommand(final int packetType, final DataBuffer packet)
    {
    }

    public final void queueRepaint()
    {
    }
}
