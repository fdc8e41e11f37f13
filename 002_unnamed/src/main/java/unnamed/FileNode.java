package unnamed;

import java.io.File;

import org.mozilla.javascript.ast.AstRoot;

/** A node of the analysis graph: the root, or a script loaded under it with its parsed tree. */
public final class FileNode {

    private final Kind reference;
    File file;
    AstRoot tree;

    FileNode(Kind reference) {
        this.reference = reference;
    }

    public Kind getReference() {
        return reference;
    }

    public ResolveResult withType(NodeType type) {
        // For a node with no file, such as the root, the result's file is null.
        return new ResolveResult(file, type);
    }
}
