package unnamed;

/** A call site: the function it names and the call instruction of its node. */
public final class CallGraphEdge {

    public final CallGraphTarget declaredTarget;
    /**
     * Its index is the position of the call among its node's calls.
     */
    final SSAInstruction call;

    CallGraphEdge(CallGraphTarget declaredTarget, SSAInstruction call) {
        this.declaredTarget = declaredTarget;
        this.call = call;
    }
}
