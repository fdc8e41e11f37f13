package unnamed;

/** Asks the facts for the values a register of the state may hold. */
public final class ValueRequest {

    /**
     * Only the reference is kept, so the request sees later changes to the state.
     */
    final State state;
    final Register register;

    public ValueRequest(State state, Register register) {
        this.state = state;
        this.register = register;
    }
}
