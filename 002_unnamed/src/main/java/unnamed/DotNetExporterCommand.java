package unnamed;

import java.io.File;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Runs a .NET tool through the dotnet host: "dotnet &lt;tool folder&gt;/&lt;framework&gt;/&lt;tool&gt;.dll"
 * with the given arguments, each quoted.
 */
public class DotNetExporterCommand extends ShellCommand {

    private final String args;

    public DotNetExporterCommand(String toolDir, FrameworkResolver framework, String[] args) {
        // With toolDir "/t/Foo" and NETCOREAPP3_0 this is "dotnet /t/Foo/netcoreapp3.0/Foo.dll"
        // where the separator is "/".
        super("dotnet " + Arrays.asList(toolDir, framework.toString(), new File(toolDir).getName() + ".dll").stream()
                .collect(Collectors.joining(File.separator)));
        // Each argument is wrapped in double quotes, so one holding spaces stays one argument.
        this.args = Arrays.stream(args).map(arg -> "\"" + arg + "\"").collect(Collectors.joining(" "));
    }

    /** The tool's output; a failure's message carries the tool's error output. */
    public String run(File workingDir) {
        // Set before execute so the tool runs in workingDir.
        directory = workingDir;
        try {
            return execute(args);
        } catch (CommandExitException e) {
            throw new IllegalStateException(e.getMessage() + ": " + e.output, e);
        }
    }
}
