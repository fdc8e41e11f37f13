/*
 * Keeps, per scope type, the set of types each name may hold. Sets only grow through addMapping,
 * and keepOnlyMappings removes whole scopes at once. getMapping hands out copies. resolveMapping
 * walks outward through getParent until some scope maps the name to a non-empty set.
 */
package org.lorlerix.analysis.types.analysis;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARType;

import unnamed.TypeMapping;

/** The types each name may hold, per scope. */
public class TypeAnalysisState implements AnalysisState {

    /**
     * Maps scope to name to types. The inner sets are merged into, never replaced.
     */
    private final Map<ARType, Map<String, Set<ARType>>> mappings = new HashMap<>();

    public static TypeAnalysisState empty() {
        return new TypeAnalysisState();
    }

    @Override
    public TypeAnalysisState clone() {
        TypeAnalysisState copy = new TypeAnalysisState();
        // Rebuilt through addMapping so the copy gets its own maps and sets. The ARType elements
        // themselves are shared.
        mappings.forEach((scope, names) -> names.forEach((name, types) -> copy.addMapping(scope, name, types)));
        return copy;
    }

    /** Adds the types to those the name holds in the scope. */
    public void addMapping(ARType scope, String name, Set<ARType> types) {
        // Union, not replacement: adding {A} and then {B} leaves {A, B}. An empty set still
        // creates the name's entry.
        mappings.computeIfAbsent(scope, key -> new HashMap<>()).computeIfAbsent(name, key -> new HashSet<>()).addAll(types);
    }

    public Set<ARType> getMapping(ARType scope, String name) {
        // A copy, so callers may change it freely. An unknown scope or name gives an empty set.
        return new HashSet<>(mappings.getOrDefault(scope, new HashMap<>()).getOrDefault(name, new HashSet<>()));
    }

    /** The types of the name in the scope, or else in the nearest enclosing scope that maps it. */
    public Collection<ARType> resolveMapping(ARType scope, String name) {
        // A name mapped to an empty set counts as unmapped, so the search goes on outward. With x
        // mapped only in a class, a lookup from its method finds nothing there and then returns
        // the class's set.
        for (ARType current = scope; current != null; current = current.getParent()) {
            Set<ARType> types = getMapping(current, name);
            if (!types.isEmpty()) {
                return types;
            }
        }
        return new HashSet<>();
    }

    /** Every type some name of the given scopes holds. */
    public Set<ARType> getTypesMappedFrom(Set<ARType> from) {
        // Scopes without mappings are skipped, and the types of all names of all given scopes
        // merge into one set.
        return from.stream().filter(mappings::containsKey).flatMap(scope -> mappings.get(scope).values().stream())
                .flatMap(Set::stream).collect(Collectors.toCollection(HashSet::new));
    }

    public void keepOnlyMappings(Set<ARType> keep) {
        // Every scope not in keep is removed, with all its names.
        mappings.keySet().retainAll(keep);
    }

    public List<TypeMapping> getMappings(ARType scope) {
        return mappings.getOrDefault(scope, new HashMap<>()).entrySet().stream()
                .map(entry -> new TypeMapping(scope, entry.getKey(), entry.getValue())).collect(Collectors.toList());
    }

    @Override
    public boolean equals(Object other) {
        // Compares the nested maps and sets by content.
        return other instanceof TypeAnalysisState && ((TypeAnalysisState) other).mappings.equals(mappings);
    }

    @Override
    public int hashCode() {
        return mappings.hashCode();
    }
}
