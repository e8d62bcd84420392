/*
 * Implements every handler callback as an empty method, so events sent to it are dropped;
 * PacketChannel.discard installs it before shutting down.
 */
package unnamed;

final class NoOpSink implements DataBuffer
{
    public final void queueConnecting()
    {
    }

    public final void queueOffline()
    {
    }

    public final void queueConnected()
    {
    }

    public final void queueHandshake()
    {
    }

    public final void queueNextStep(final boolean queueDrained, final boolean wasActive)
    {
    }

    public final void queueCheckPeriodic()
    {
    }

    public final void queueMessage(final int packetType, final DataBuffer packet)
    {
    }

    public final void queueStartPage()
    {
    }
}
