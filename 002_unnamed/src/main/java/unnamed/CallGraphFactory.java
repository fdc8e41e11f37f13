package unnamed;

import java.io.File;
import java.util.Set;

import lorlerix.analysis.utils.ExtractionHelper;

/** Makes the builders of JavaScript call graphs. */
public final class CallGraphFactory {

    private CallGraphFactory() {
    }

    /** When the transpiler was extracted into outDir, the parser runs it from there. */
    public static void prepare(File outDir) {
        if (new File(outDir, "NodeJsJavaScriptAST/javaScriptParser.js").isFile()) {
            ExtractionHelper.INSTANCE.setExtractionFolder(outDir.toPath());
        }
    }

    public static CallGraph2 create(File workingRootDir, Set<File> mains, Set<File> sourceFilesAndModules) {
        return new CallGraph2(workingRootDir, mains, sourceFilesAndModules);
    }
}
