package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** The graph of loaded files and the facts known about register values. */
public final class AnalysisContext {

    public final Graph graph = new Graph();
    private final Facts facts = new Facts();

    public Facts getFacts() {
        return facts;
    }

    /** The nodes by lookup: the root under Kind.ROOT, the loaded files under their lookups. */
    public static final class Graph {
        private final Map<Object, FileNode> nodes = new HashMap<>();

        Graph() {
            // The root exists from construction, so get(Kind.ROOT) never returns null.
            nodes.put(Kind.ROOT, new FileNode(Kind.ROOT));
        }

        public FileNode get(Object key) {
            // Null for a key never added.
            return nodes.get(key);
        }

        public FileNode addNode(NodeLookup lookup) {
            // A lookup already added returns its existing node, so each lookup has one node.
            return nodes.computeIfAbsent(lookup, key -> new FileNode(Kind.ROOT));
        }
    }

    /** The facts known for each register. */
    public static final class Facts {
        private final Map<Register, Collection<Fact>> byRegister = new HashMap<>();

        public void add(Register register, Fact fact) {
            // Facts keep insertion order, and duplicates are kept.
            byRegister.computeIfAbsent(register, key -> new ArrayList<>()).add(fact);
        }

        public Collection<Fact> query(ValueRequest request) {
            // For an unknown register the list is new and not stored, so adding to it is lost.
            return byRegister.getOrDefault(request.register, new ArrayList<>());
        }
    }
}
