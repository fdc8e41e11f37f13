package unnamed;

import java.io.File;
import java.io.UncheckedIOException;
import java.io.IOException;

/** Resolves paths the way node.js resolves a required file. */
public final class ResolverUtils {

    /** The folder of the application under analysis. */
    public static File applicationDirectory;

    private ResolverUtils() {
    }

    /**
     * Resolves relFile against baseDir (an absolute relFile stands alone): the file itself, then
     * with .js, then with .json, then index.js inside it. Throws when none exists.
     */
    public static ResolveResult resolvePaths(File baseDir, File relFile) {
        // An absolute relFile replaces baseDir, and normalize folds "." and "..": /app/src with
        // ../lib gives /app/lib.
        File target = baseDir.toPath().resolve(relFile.toPath()).normalize().toFile();
        // Order matters: an exact file wins over .js. A folder fails isFile, so it falls through
        // to its index.js.
        for (File candidate : new File[] {target, new File(target + ".js"), new File(target + ".json"), new File(target, "index.js")}) {
            if (candidate.isFile()) {
                try {
                    // The canonical form makes two routes to one file give the same path.
                    return new ResolveResult(candidate.getCanonicalFile());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        throw new IllegalArgumentException("Cannot resolve " + relFile + " from " + baseDir);
    }
}
