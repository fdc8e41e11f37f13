package unnamed;

/** The settings of a dependency analyzer: the folder its tools are extracted under. */
public class AnalyzerSettings {

    public final String baseDirectory;

    public AnalyzerSettings(String baseDirectory) {
        // Stored as given, with no check.
        this.baseDirectory = baseDirectory;
    }
}
