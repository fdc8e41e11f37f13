/*
 * Holds one call target: a type, a method name and a set of reachable types, all stored as passed
 * in.
 */
package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARType;

public final class MethodTarget {

    public final ARType type;
    public final String name;
    public final Set<ARType> reachableTypes;

    public MethodTarget(ARType type, String name, Set<ARType> reachableTypes) {
        this.type = type;
        this.name = name;
        this.reachableTypes = reachableTypes;
    }
}
