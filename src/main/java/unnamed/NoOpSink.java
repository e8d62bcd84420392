package unnamed;

final class NoOpSink implements DataBuffer
{
    public final void onOpen()
    {
    }

    public final void onStop()
    {
    }

    public final void onPause()
    {
    }

    public final void onResume()
    {
    }

    public final void onComplete(final boolean queueDrained, final boolean wasActive)
    {
    }

    public final void onFinish()
    {
    }

    public final void onPacket(final int packetType, final DataBuffer packet)
    {
    }

    public final void onClose()
    {
    }
}
