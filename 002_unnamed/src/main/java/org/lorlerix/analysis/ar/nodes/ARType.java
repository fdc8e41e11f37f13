package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A named scope of the AR: a file, class or method. It holds the names declared in it, the types
 * declared directly inside it, and its statements.
 */
public abstract class ARType extends AbstractRepresentationNode {

    private final String name;
    private final Set<String> declaredNames = new HashSet<>();
    private final List<ARType> directSubtypes = new ArrayList<>();

    protected ARType(String name, ARType parent) {
        super(parent);
        this.name = name;
        // Registers with the parent as a subtype and as a child, so the parent must be built
        // first.
        if (parent != null) {
            parent.directSubtypes.add(this);
            parent.children.add(this);
        }
    }

    public String getName() {
        return name;
    }

    /** Adds a statement of this scope. */
    public <N extends AbstractRepresentationNode> N add(N statement) {
        // Returning the statement lets a caller build and add it in one expression.
        children.add(statement);
        return statement;
    }

    public String getFilepath() {
        ARFile file = getARFile();
        // Null when no ARFile ends the parent chain.
        return file == null ? null : file.getFilepath();
    }

    /** The scopes enclosing the type, innermost first. */
    public Collection<ARType> getParents(ARType type) {
        // Walks from the given type, not from this one, and leaves out the type itself.
        List<ARType> parents = new ArrayList<>();
        for (ARType parent = type.getParent(); parent != null; parent = parent.getParent()) {
            parents.add(parent);
        }
        return parents;
    }

    public boolean isInstanceMethod() {
        return false;
    }

    public void addNameToScope(String declaredName) {
        declaredNames.add(declaredName);
    }

    public boolean containsVariableDeclaration(String declaredName) {
        return declaredNames.contains(declaredName);
    }

    public List<ARType> getDirectSubtypes() {
        return directSubtypes;
    }

    public Set<ARType> getDirectSubtypes(String subtypeName) {
        // Order of declaration is kept; several subtypes may share one name.
        return getDirectSubtypes().stream().filter(t -> t.getName().equals(subtypeName)).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** The types a member access by this name can reach: the subtypes of that name. */
    public Collection<ARType> getAccessibleTypes(String memberName) {
        return getDirectSubtypes(memberName);
    }

    /** Every type declared in this one, at any depth. */
    public List<ARType> getDeclarations() {
        // Depth-first: each type comes before the types declared in it.
        List<ARType> declarations = new ArrayList<>();
        for (ARType subtype : getDirectSubtypes()) {
            declarations.add(subtype);
            declarations.addAll(subtype.getDeclarations());
        }
        return declarations;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + name;
    }
}
