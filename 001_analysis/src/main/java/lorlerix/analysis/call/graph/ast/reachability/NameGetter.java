package lorlerix.analysis.call.graph.ast.reachability;

import java.io.File;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;

import lorlerix.analysis.rhino.babel.parser.Parser;
import lorlerix.analysis.rhino.babel.parser.WalaUtil;

/**
 * Finds the function around a line of a JavaScript file ("LINE" mode), on the file's parsed
 * tree with its original lines.
 */
public class NameGetter {
    private final int line;
    private final File file;
    private final File appDir;

    public NameGetter(String line, String canonicalFile, String mode, String appUri) {
        // line must be a decimal integer, or NumberFormatException is thrown.
        this.line = Integer.parseInt(line);
        this.file = new File(canonicalFile);
        // File(URI) needs an absolute file URI.
        this.appDir = new File(URI.create(appUri));
    }

    /**
     * The innermost function around the line, or an Element spanning 0..0 at file scope; nothing
     * for a line before the first one.
     */
    public List<Element> find() throws ExecutionException {
        // Lines count from 1, so zero or a negative line has no place.
        if (line < 1) {
            return Collections.emptyList();
        }
        AstRoot root = Parser.build(file, Parser.transpiledFileOf(file), appDir);
        // This is a one-element array so the lambda can replace it. Starting at 0..0 makes file
        // scope the answer when no function encloses the line.
        Element[] innermost = {new Element("", 0, 0)};
        root.visit(node -> {
            // The module wrapper spans the whole file, so it is skipped. A function starting on or
            // after the current best lies inside it, so it is the inner one; on a tie, the last
            // one visited wins.
            if (node instanceof FunctionNode && !WalaUtil.MODULE_FUNCTION.equals(((FunctionNode) node).getName())
                    && node.getLineno() <= line && line <= ((FunctionNode) node).getEndLineno()
                    && node.getLineno() >= innermost[0].getStartLine()) {
                String name = ((FunctionNode) node).getName();
                innermost[0] = new Element(name.isEmpty() ? "anonymous" : name, node.getLineno(), ((FunctionNode) node).getEndLineno());
            }
            return true;
        });
        return Collections.singletonList(innermost[0]);
    }
}
