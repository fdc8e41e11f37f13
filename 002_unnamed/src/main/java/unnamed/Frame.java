package unnamed;

/** The registers of a call: the callee, then its arguments. */
public final class Frame {

    private final Register[] registers;

    public Frame(Register... registers) {
        // The array is kept, not copied; index 0 is the callee.
        this.registers = registers;
    }

    public int size() {
        return registers.length;
    }

    public Register get(int index) {
        return registers[index];
    }
}
