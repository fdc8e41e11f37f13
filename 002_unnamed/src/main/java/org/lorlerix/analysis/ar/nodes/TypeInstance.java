/*
 * Wraps another type so that parent, file, variable-declaration and subtype queries are answered
 * by delegation to it. The static helper unwraps any depth of nesting. Equality and hashing depend
 * on the wrapped type alone.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** An instance of a type; it answers name lookups through the type it wraps. */
public class TypeInstance extends ARType {

    private final ARType wrapped;

    public TypeInstance(ARType wrapped) {
        // The name is read from the wrapped type before the field is set, so wrapped must not be
        // null.
        super(wrapped.getName(), null);
        this.wrapped = wrapped;
    }

    public ARType getWrapped() {
        return wrapped;
    }

    /** The classes wrapped, at any depth, by the instances among the types. */
    public static Collection<ARType> getInstancesClasses(Set<ARType> types) {
        return types.stream().filter(t -> t instanceof TypeInstance).map(t -> {
            ARType inner = t;
            // Unwraps nested instances, so an instance of an instance of class C yields C. A chain
            // ending in a non-class is dropped by the next filter, and repeated classes collapse
            // in the set.
            while (inner instanceof TypeInstance) {
                inner = ((TypeInstance) inner).wrapped;
            }
            return inner;
        }).filter(t -> t instanceof ARClass).collect(Collectors.toSet());
    }

    @Override
    public ARType getParent() {
        return wrapped.getParent();
    }

    @Override
    public ARFile getARFile() {
        return wrapped.getARFile();
    }

    @Override
    public boolean containsVariableDeclaration(String declaredName) {
        return wrapped.containsVariableDeclaration(declaredName);
    }

    @Override
    public List<ARType> getDirectSubtypes() {
        return wrapped.getDirectSubtypes();
    }

    @Override
    public boolean equals(Object other) {
        // An instance equals another instance of an equal type, but never the wrapped type itself.
        return other instanceof TypeInstance && ((TypeInstance) other).wrapped.equals(wrapped);
    }

    @Override
    public int hashCode() {
        // Follows equals: equal wrapped types give equal hashes.
        return 31 * wrapped.hashCode();
    }
}
