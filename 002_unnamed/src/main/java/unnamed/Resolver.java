package unnamed;

/** Resolves the target of a call; may return null when it finds none. */
public interface Resolver {
    /**
     * Callers must check for null before reading the file or the type.
     */
    ResolveResult resolve(State state, Request request, CallGraphNode node);
}
