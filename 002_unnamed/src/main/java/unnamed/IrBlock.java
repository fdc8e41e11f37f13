package unnamed;

/** The instructions of a call graph node. */
public interface IrBlock {
    /**
     * The call instructions in this block that the edge stands for.
     */
    SSAInstruction[] getCalls(CallGraphEdge edge);
}
