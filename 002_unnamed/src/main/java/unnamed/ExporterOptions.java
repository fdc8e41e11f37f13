package unnamed;

/** The options of the .NET exporters: their folder, and the arguments they run with. */
public class ExporterOptions {

    /**
     * Every ExporterProcess starts from these arguments.
     */
    public static final ExporterOptions DEFAULT_OPTIONS = new ExporterOptions("--dots");

    private final String args;
    /**
     * Null until set; while null, ExporterProcess runs the exporter from the exporters folder
     * instead.
     */
    String path;

    public ExporterOptions(String args) {
        this.args = args;
    }

    public String defaultArgs() {
        return args;
    }

    /** The folder (DotnetPrioritize) that holds the exporters. */
    public void setPath(String path) {
        this.path = path;
    }
}
