package unnamed;

/** A value known to be a constant. */
public final class ConstantFact implements Fact {

    public final Object value;

    public ConstantFact(Object value) {
        // The value may be null.
        this.value = value;
    }
}
