package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

/** A call of a name, with the ports its arguments flow in through. */
public class ARInvocation extends AbstractRepresentationNode {

    private final String name;
    private final List<InDataPort> inDataPorts = new ArrayList<>();

    public ARInvocation(ARType parent, String name) {
        super(parent);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The list itself is returned, so callers add ports to it directly.
     */
    public List<InDataPort> getInDataPorts() {
        return inDataPorts;
    }
}
