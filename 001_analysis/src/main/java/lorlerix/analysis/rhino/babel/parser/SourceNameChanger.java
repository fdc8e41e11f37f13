package lorlerix.analysis.rhino.babel.parser;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.ScriptNode;

/**
 * Gives every function of the tree the source name of its root, in place of the temp file's name.
 */
public class SourceNameChanger implements NodeVisitor {
    private final String sourceName;

    public SourceNameChanger(AstRoot root, String sourceName) {
        // The name is read from the root, so every function ends up with the root's name.
        this.sourceName = root.getSourceName();
        // The tree is changed as soon as the object is built.
        root.visit(this);
    }

    @Override
    public boolean visit(AstNode node) {
        // ScriptNode covers the root and every FunctionNode.
        if (node instanceof ScriptNode) {
            ((ScriptNode) node).setSourceName(sourceName);
        }
        return true;
    }
}
