package unnamed;

/**
 * The platform's display, handed to the channels.
 */
class Display {
}
