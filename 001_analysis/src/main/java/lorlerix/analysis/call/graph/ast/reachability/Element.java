package lorlerix.analysis.call.graph.ast.reachability;

/** A named span of original source lines: a function, or file scope spanning 0..0. */
public class Element {
    /**
     * Lines are stored as given. A function spans startLine to endLine inclusive; file scope spans
     * 0 to 0.
     */
    public final String Name;
    private final int startLine;
    private final int endLine;

    public Element(String name, int startLine, int endLine) {
        this.Name = name;
        this.startLine = startLine;
        this.endLine = endLine;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }
}
