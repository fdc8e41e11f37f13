package unnamed;

import java.io.File;

/** What a resolver found: a file, and the type of its node when it is in the analysis graph. */
public final class ResolveResult {

    private final File file;
    private final NodeType type;

    public ResolveResult(File file) {
        // No type means the file has no node in the graph.
        this(file, null);
    }

    public ResolveResult(File file, NodeType type) {
        this.file = file;
        this.type = type;
    }

    public File getFile() {
        return file;
    }

    public NodeType getType() {
        return type;
    }
}
