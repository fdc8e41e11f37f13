package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/** Finds the package a JavaScript file, folder or package.json belongs to, and reads its package.json. */
public final class ModuleIndex {

    private static final String PACKAGE_JSON = "package.json";

    private ModuleIndex() {
    }

    /** The module of the nearest folder, from the path upward, that holds a package.json. */
    public static Optional<SourceModule> findModule(String path) {
        try {
            // The canonical form resolves links and '..' first, so the walk climbs real parents up
            // to the file system root.
            for (File dir = new File(path).getCanonicalFile(); dir != null; dir = dir.getParentFile()) {
                // A folder named package.json does not count; only a regular file does.
                if (new File(dir, PACKAGE_JSON).isFile()) {
                    return Optional.of(new SourceModule(dir));
                }
            }
        } catch (IOException e) {
            LoggerQueueSingleton.getInstance().log("Failed to find the module of " + path + ": " + e.getMessage());
        }
        return Optional.empty();
    }

    /**
     * The package's main file: package.json's "main", else index.js; null when neither exists.
     * The relative path is the package folder's place in the application, for the log.
     */
    public static File getMainFile(File packageDir, String relativePath) {
        try {
            // With no package.json, or no "main" field in it, index.js is used.
            String main = new File(packageDir, PACKAGE_JSON).isFile() ? readPackageField(packageDir, "main") : "";
            return ResolverUtils.resolvePaths(packageDir, new File(main.isEmpty() ? "index.js" : main)).getFile();
        } catch (IOException | RuntimeException e) {
            LoggerQueueSingleton.getInstance().log("Failed to get main file of module " + relativePath + ": " + e.getMessage());
            return null;
        }
    }

    /** A field of the package's package.json; empty when the field is missing. */
    public static String readPackageField(File packageDir, String field) throws IOException {
        String json = FileUtils.readFileToString(new File(packageDir, PACKAGE_JSON), StandardCharsets.UTF_8);
        // optString gives an empty string for a missing field, which getMainFile reads as absent.
        return new JSONObject(json).optString(field);
    }
}
