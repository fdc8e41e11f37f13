package unnamed;

/** Told about the archives an analysis extracts; handed in by the caller. */
public interface ExtractionListener {
}
