package unnamed;

/** A vulnerable element cannot be found in its library. */
public class AnalysisFailure extends Exception {

    public AnalysisFailure(String message) {
        // The message is the only detail; no cause is kept.
        super(message);
    }
}
