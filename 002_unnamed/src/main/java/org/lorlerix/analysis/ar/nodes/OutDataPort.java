package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

/** Where a node's value flows out, to its connections. */
public class OutDataPort {

    /**
     * One port can feed several connections.
     */
    private final List<DataFlowConnection> connections = new ArrayList<>();

    public List<DataFlowConnection> getConnections() {
        return connections;
    }
}
