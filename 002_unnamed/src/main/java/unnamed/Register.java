package unnamed;

/** A register of a call frame; its values are known through the analysis facts. */
public final class Register {
}
