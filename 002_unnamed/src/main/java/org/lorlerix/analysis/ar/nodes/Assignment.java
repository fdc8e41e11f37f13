/*
 * Node for assigning a value node to a name in its parent scope.
 */
package org.lorlerix.analysis.ar.nodes;

/** Assigns a value to a declared name in its scope. */
public class Assignment extends AbstractRepresentationNode {

    private final String declaredName;
    private final AbstractRepresentationNode value;

    public Assignment(ARType parent, String declaredName, AbstractRepresentationNode value) {
        super(parent);
        this.declaredName = declaredName;
        this.value = value;
        // The value becomes this node's child, so walks over getChildren reach it.
        children.add(value);
    }

    public String getDeclaredName() {
        return declaredName;
    }

    public AbstractRepresentationNode getValue() {
        return value;
    }
}
