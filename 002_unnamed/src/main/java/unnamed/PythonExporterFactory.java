/*
 * An exporter factory fixed to the Python tool type, taking no arguments.
 */
package unnamed;

/** Exports Python sources. */
public class PythonExporterFactory extends ExporterFactory {

    public PythonExporterFactory() {
        super(ToolType.Python);
    }
}
