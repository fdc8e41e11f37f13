package org.lorlerix.analysis.ar.nodes;

import java.util.HashSet;
import java.util.Set;

/** Carries the types that flow from one port to another. */
public class DataFlowConnection {

    private Set<ARType> data = new HashSet<>();

    public Set<ARType> getData() {
        return data;
    }

    /**
     * The set is stored as given, so the caller's set is shared afterwards.
     */
    public void setData(Set<ARType> data) {
        this.data = data;
    }
}
