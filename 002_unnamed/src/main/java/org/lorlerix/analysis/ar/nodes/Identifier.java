package org.lorlerix.analysis.ar.nodes;

/** A name used as a value. */
public class Identifier extends AbstractRepresentationNode {

    private final String name;

    public Identifier(ARType parent, String name) {
        super(parent);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
