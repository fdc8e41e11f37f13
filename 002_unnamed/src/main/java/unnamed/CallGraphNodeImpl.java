/*
 * Stands in as its own method, IR and line resolver. addCall appends an edge whose instruction
 * index is its position, and records the call's line at the same position in a parallel list.
 * getCalls and getLineNumber depend on that alignment. The reference is built from the file path,
 * name and start line.
 */
package unnamed;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A file body or function of a call graph, with its call sites in source order. The FakeRoot has
 * no file.
 */
public final class CallGraphNodeImpl implements CallGraphNode, IrBlock, LineNumberResolver {

    final File file;
    final int startLine;
    final int endLine;
    private final CallGraphTarget reference;
    private final List<CallGraphEdge> edges = new ArrayList<>();
    /**
     * Entry i is the line of the call whose instruction index is i. The two lists grow together
     * only in addCall.
     */
    private final List<Integer> callLines = new ArrayList<>();
    private final Map<CallGraphEdge, Set<CallGraphNode>> targets = new HashMap<>();

    CallGraphNodeImpl(File file, String name, int startLine, int endLine) {
        this.file = file;
        this.startLine = startLine;
        this.endLine = endLine;
        this.reference = new CallGraphTarget(file == null ? null : file.getPath(), name, startLine);
    }

    void addCall(CallGraphTarget declaredTarget, Set<CallGraphNode> callees, int line) {
        // The index is taken before the edge is added, so the first call gets 0 and the second
        // gets 1, matching callLines.
        CallGraphEdge edge = new CallGraphEdge(declaredTarget, new SSAInstruction(edges.size()));
        edges.add(edge);
        callLines.add(line);
        // The callees are copied into a LinkedHashSet, which keeps their order, drops repeats and
        // ignores later changes to the caller's set.
        targets.put(edge, new LinkedHashSet<>(callees));
    }

    boolean isFileBody() {
        // A file body is marked by start and end lines both being 0. The FakeRoot, which has a
        // null file, never counts as one.
        return file != null && startLine == 0 && endLine == 0;
    }

    public Set<CallGraphNode> getTargets(CallGraphEdge edge) {
        // Null for an edge that was not added to this node.
        return targets.get(edge);
    }

    @Override
    public Iterator<CallGraphEdge> successorEdges() {
        return edges.iterator();
    }

    @Override
    public CallGraphNode getMethod() {
        return this;
    }

    @Override
    public CallGraphTarget getReference() {
        return reference;
    }

    @Override
    public SSAInstruction getInstruction(int index) {
        try {
            // The index is not checked against the edges. The result is null for the FakeRoot or
            // when the file's URI cannot become a URL.
            return file == null ? null : new FunctionCallSite(index, file.toURI().toURL());
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public IrBlock getIr() {
        return this;
    }

    @Override
    public SSAInstruction[] getCalls(CallGraphEdge edge) {
        return new SSAInstruction[] {edge.call};
    }

    @Override
    public int getLineNumber(int instructionIndex) {
        // Throws IndexOutOfBoundsException for an index that addCall did not produce.
        return callLines.get(instructionIndex);
    }

    @Override
    public String toString() {
        return file == null ? "Node: <FakeRoot>" : "Node: <Code body of " + reference + ">";
    }
}
