package org.lorlerix.analysis.ar.nodes;

/** A variable a value flows into, such as a method's result. */
public class VariableName extends AbstractRepresentationNode {

    private final String name;

    /**
     * Name is stored as given, with no check.
     */
    public VariableName(ARType parent, String name) {
        super(parent);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
