package unnamed;

import java.io.File;
import java.util.Objects;
import java.util.Set;

import lorlerix.analysis.utils.ExtractionHelper;

/** Makes the builders of JavaScript call graphs. */
public final class CallGraphFactory {

    private CallGraphFactory() {
    }

    /**
     * When the transpiler is in the folder that lorlerix.tools.js names, or was extracted into
     * outDir, the parser runs it from there.
     */
    public static void prepare(File outDir) {
        // When the tool folder is null, outDir is used instead.
        File folder = new File(Objects.requireNonNullElse(ModuleLocator.toolFolder("js"), outDir.getPath()));
        // Without the parser script there, the extraction folder is left as it was.
        if (new File(folder, "NodeJsJavaScriptAST/javaScriptParser.js").isFile()) {
            ExtractionHelper.INSTANCE.setExtractionFolder(folder.toPath());
        }
    }

    public static JavaScriptCallGraphBuilder create(File workingRootDir, Set<File> mains, Set<File> sourceFilesAndModules) {
        return new JavaScriptCallGraphBuilder(workingRootDir, mains, sourceFilesAndModules);
    }
}
