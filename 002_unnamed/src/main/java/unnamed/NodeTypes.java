package unnamed;

/** The node types: a loaded file, or the function a lookup names. */
public final class NodeTypes {

    public static final NodeType FILE = new NodeType("file");

    private NodeTypes() {
    }

    public static NodeType typeOf(NodeLookup lookup) {
        // Equal lookups give equal types, since NodeType compares names only.
        return new NodeType(lookup.toString());
    }
}
