package org.lorlerix.analysis.ar.nodes;

/** Where a value flows into an invocation, through one connection. */
public class InDataPort {

    private final DataFlowConnection connection;

    public InDataPort(DataFlowConnection connection) {
        // Each port has one connection, fixed when it is built.
        this.connection = connection;
    }

    public DataFlowConnection getConnection() {
        return connection;
    }
}
