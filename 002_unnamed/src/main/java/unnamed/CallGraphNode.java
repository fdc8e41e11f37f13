package unnamed;

import java.util.Iterator;

/** A node of a JavaScript call graph: a file body or a function; it is also its own method. */
public interface CallGraphNode {

    Iterator<CallGraphEdge> successorEdges();

    CallGraphNode getMethod();

    CallGraphTarget getReference();

    SSAInstruction getInstruction(int index);

    IrBlock getIr();
}
