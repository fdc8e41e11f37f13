package unnamed;

import java.util.Iterator;
import java.util.List;

/** The nodes of a built call graph; the first one is the FakeRoot. */
public final class CallGraph implements Iterable<CallGraphNode> {

    private final List<CallGraphNode> nodes;

    CallGraph(List<CallGraphNode> nodes) {
        // The list is held, not copied; iteration follows its order, FakeRoot first.
        this.nodes = nodes;
    }

    @Override
    public Iterator<CallGraphNode> iterator() {
        return nodes.iterator();
    }
}
