package org.lorlerix.analysis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A node the analysis runs a transformer for; nodes known by an id are registered here. */
public interface AnalysisNode {

    /**
     * Shared by all threads. As a ConcurrentHashMap, it holds no null ids.
     */
    Map<Integer, AnalysisNode> REGISTERED = new ConcurrentHashMap<>();

    /** The node registered under the id. */
    static AnalysisNode get(Integer id) {
        // A null id throws NullPointerException; an unknown id gives null.
        return REGISTERED.get(id);
    }
}
