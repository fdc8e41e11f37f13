package unnamed;

/** An analysis step gave up: a timeout, or an input it cannot work with. */
public class AnalysisException extends Exception {

    public AnalysisException(String message) {
        // The message is the only detail; no cause is kept.
        super(message);
    }
}
