/*
 * Walks each node's call edges and each resolved callee of every edge, and writes one DOT edge
 * line per pair, using the nodes' toString as labels. Nodes with no calls produce no line. The
 * whole text is built in memory and then written as UTF-8, replacing the file.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;

/** Writes a call graph as a Graphviz DOT digraph, one edge per call of a node to a callee. */
public final class CallGraphExporter {

    public static void exportGraph(CallGraph graph, String path) {
        StringBuilder dot = new StringBuilder("digraph \"CallGraph\" {\n");
        for (CallGraphNode node : graph) {
            for (Iterator<CallGraphEdge> it = node.successorEdges(); it.hasNext(); ) {
                // The cast requires every node to be a CallGraphNodeImpl. Any other node type
                // throws ClassCastException.
                for (CallGraphNode callee : ((CallGraphNodeImpl) node).getTargets(it.next())) {
                    dot.append(String.format("\"%s\" -> \"%s\";%n", node, callee));
                }
            }
        }
        try {
            FileUtils.writeStringToFile(new File(path), dot.append("}\n").toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Rethrown unchecked, so callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }
}
