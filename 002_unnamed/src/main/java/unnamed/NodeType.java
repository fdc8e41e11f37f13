package unnamed;

/** The type of a node of the analysis graph; equal names make equal types. */
public final class NodeType {

    private final String name;

    NodeType(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        // Only the name counts, so types built separately with one name are equal.
        return other instanceof NodeType && name.equals(((NodeType) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
