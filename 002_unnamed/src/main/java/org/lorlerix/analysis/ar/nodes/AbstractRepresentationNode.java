package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

import org.lorlerix.analysis.AnalysisNode;

/**
 * A node of the abstract representation (AR) of a source file. Its parent is the type (file,
 * class or method) it lies in; its children are the nodes visited below it.
 */
public abstract class AbstractRepresentationNode implements AnalysisNode {

    private final ARType parent;
    /**
     * Package-private so types in this package add children directly.
     */
    final List<AbstractRepresentationNode> children = new ArrayList<>();

    protected AbstractRepresentationNode(ARType parent) {
        this.parent = parent;
    }

    public ARType getParent() {
        return parent;
    }

    public ARFile getARFile() {
        // Climbs the parents to the ARFile; null if there is none.
        return parent == null ? null : parent.getARFile();
    }

    public List<AbstractRepresentationNode> getChildren() {
        return children;
    }

    /**
     * The cast is unchecked: R must match what the visitor returns, or the caller gets
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <R> R accept(ARVisitor visitor, Object param) {
        return (R) visitor.visit(this, param);
    }
}
