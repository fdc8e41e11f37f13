package unnamed;

/** Runs the exporters that turn source files into abstract representations. */
public abstract class ExporterFactory {
}
