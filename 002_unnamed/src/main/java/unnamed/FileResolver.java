package unnamed;

import java.io.File;

/** Resolves a file named relative to a folder, as node.js resolves a required path. */
public interface FileResolver {
    /**
     * relFile is taken relative to the folder cwd.
     */
    ResolveResult resolve(File cwd, File relFile);
}
