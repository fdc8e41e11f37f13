package unnamed;

/** An instruction of a call graph node, known by its index in the node. */
public class SSAInstruction {

    private final int index;

    /**
     * Package-private, so only this package creates instructions.
     */
    SSAInstruction(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
