package unnamed;

/** A call graph could not be built. */
public final class CallGraphException extends Exception {

    public CallGraphException(String message) {
        // The message is the only detail; no cause is kept.
        super(message);
    }
}
