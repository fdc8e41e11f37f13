package unnamed;

/** The resolvers that resolve required paths. */
public final class ResolverRegistry {

    /** Resolves the relative paths that JavaScript files require. */
    public static FileResolver fallbackResolver = new FallbackFileResolver();

    /**
     * Only static members, so this is never instantiated.
     */
    private ResolverRegistry() {
    }
}
