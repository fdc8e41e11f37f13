package unnamed;

import java.io.File;

/** A JavaScript package: the folder of its package.json. Equal folders make equal modules. */
public final class SourceModule {

    private final File root;

    SourceModule(File root) {
        this.root = root;
    }

    @Override
    public boolean equals(Object other) {
        // File equality compares path strings, so a relative and an absolute path to one folder
        // make different modules.
        return other instanceof SourceModule && ((SourceModule) other).root.equals(root);
    }

    @Override
    public int hashCode() {
        return root.hashCode();
    }

    @Override
    public String toString() {
        return root.getPath();
    }
}
