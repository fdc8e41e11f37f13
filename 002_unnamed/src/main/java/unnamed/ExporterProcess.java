package unnamed;

/** Exports .NET assemblies. */
public class ExporterProcess extends ExporterFactory {

    public ExporterProcess() {
        super(ToolType.DotNet);
    }
}
