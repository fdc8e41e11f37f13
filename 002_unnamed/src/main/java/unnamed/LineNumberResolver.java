package unnamed;

/** Gives the original source line of an instruction; Integer.MAX_VALUE when it is unknown. */
public interface LineNumberResolver {
    /**
     * Integer.MAX_VALUE marks an unknown line, so check for it before using the result.
     */
    int getLineNumber(int instructionIndex);
}
