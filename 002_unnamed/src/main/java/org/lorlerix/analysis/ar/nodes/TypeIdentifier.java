package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

/** Names a type by the path of its file and its name; the type flows out of its ports. */
public class TypeIdentifier extends AbstractRepresentationNode {

    private final String path;
    private final String name;
    private final List<OutDataPort> outDataPorts = new ArrayList<>();

    public TypeIdentifier(ARType parent, String path, String name) {
        super(parent);
        this.path = path;
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public List<OutDataPort> getOutDataPorts() {
        return outDataPorts;
    }

    /**
     * Overridden so overload resolution picks the visitor's TypeIdentifier method; the inherited
     * accept would call the general visit.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <R> R accept(ARVisitor visitor, Object param) {
        return (R) visitor.visit(this, param);
    }
}
