package unnamed;

import java.io.File;

/** What a resolver found: a file. */
public final class ResolveResult {

    private final File file;

    public ResolveResult(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
