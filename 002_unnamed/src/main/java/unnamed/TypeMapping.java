/*
 * An immutable value pairing a scope and a name with the set of types that name holds there, with
 * equality over all three parts, so it can serve as a set element or map key.
 */
package unnamed;

import java.util.Objects;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARType;

/** The types a name holds in a scope. */
public final class TypeMapping {

    private final ARType scope;
    private final String name;
    private final Set<ARType> types;

    public TypeMapping(ARType scope, String name, Set<ARType> types) {
        this.scope = scope;
        this.name = name;
        this.types = types;
    }

    public Set<ARType> getTypes() {
        return types;
    }

    @Override
    public boolean equals(Object other) {
        // Two mappings are equal only when scope, name and the whole type set match; scope and
        // name must be non-null, as equals is called on them.
        return other instanceof TypeMapping && scope.equals(((TypeMapping) other).scope)
                && name.equals(((TypeMapping) other).name) && types.equals(((TypeMapping) other).types);
    }

    @Override
    public int hashCode() {
        // Hashes the same three parts equals compares; changing the type set while the mapping is
        // in a hash collection would lose it.
        return Objects.hash(scope, name, types);
    }
}
