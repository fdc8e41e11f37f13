package lorlerix.analysis.utils;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The working folder of the analysis: logs, JSON dumps, the out and dots folders live under it.
 */
public class TempPathProvider {
    public Path getTempPath() {
        // Every call gives the same folder: LorlerixPath under the JVM temp directory.
        return Paths.get(System.getProperty("java.io.tmpdir"), "LorlerixPath");
    }
}
