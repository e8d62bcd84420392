package unnamed;

/**
 * A connection candidate: kind 1 is HTTP and 2 a socket; address is the stored key it was built
 * with and contentType the content type the HTTP channel posts with.
 */
final class ChannelListener {
    final int kind;
    final String address;
    final String contentType;

    ChannelListener(int kind, String address, String contentType) {
        this.kind = kind;
        this.address = address;
        this.contentType = contentType;
    }
}
