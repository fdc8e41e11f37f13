/*
 * Pairs a Kind with a name as a value key, where equal kinds and equal names make equal lookups.
 * toString gives kind:name, such as ROOT:Lprologue.js/loadFile, which NodeTypes.typeOf uses as the
 * node type's name.
 */
package unnamed;

import java.util.Objects;

/** Looks a node up by its kind and name. */
public final class NodeLookup {

    private final Kind kind;
    private final String name;

    private NodeLookup(Kind kind, String name) {
        this.kind = kind;
        this.name = name;
    }

    public static NodeLookup of(Kind kind, String name) {
        return new NodeLookup(kind, name);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NodeLookup && kind == ((NodeLookup) other).kind && name.equals(((NodeLookup) other).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, name);
    }

    @Override
    public String toString() {
        return kind + ":" + name;
    }
}
