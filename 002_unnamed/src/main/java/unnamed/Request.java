package unnamed;

/** A call whose target is being resolved. */
public final class Request {
}
