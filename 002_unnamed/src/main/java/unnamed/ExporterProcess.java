package unnamed;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Exports .NET assemblies. Once the options name the DotnetPrioritize folder, the
 * PrioritizeArParser there runs through the dotnet host for the framework set.
 */
public class ExporterProcess extends ExporterFactory {

    /**
     * A copy of the defaults, so setting this path leaves DEFAULT_OPTIONS unchanged.
     */
    final ExporterOptions options = new ExporterOptions(ExporterOptions.DEFAULT_OPTIONS.defaultArgs());
    /** Full type names by simple name, as PrioritizeTypeDependency wrote them. */
    Map<?, ?> typeMap = new HashMap<>();
    private FrameworkResolver frameworkResolver = DotnetFrameworkDetector.DEFAULT_FRAMEWORK;

    public ExporterProcess() {
        super(ToolType.DotNet);
    }

    public void setFrameworkResolver(FrameworkResolver frameworkResolver) {
        this.frameworkResolver = frameworkResolver;
    }

    @Override
    protected String exporterCommand() {
        // Without a folder, falls back to the program in the exporters folder.
        if (options.path == null) {
            return super.exporterCommand();
        }
        // With path "/p" and netcoreapp3.0: "dotnet
        // /p/PrioritizeArParser/netcoreapp3.0/PrioritizeArParser.dll"; the framework is read at
        // each export.
        return "dotnet " + Paths.get(options.path, "PrioritizeArParser", frameworkResolver.toString(), "PrioritizeArParser.dll");
    }
}
