package unnamed;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lorlerix.analysis.rhino.babel.parser.Parser;

/** Per thread and file: the parse errors of the sources, and the call targets that could not be found. */
public final class CallGraphRegistry {

    /**
     * The same map object as Parser.errors, not a copy, so entries made through either name are
     * shared.
     */
    public static final Map<String, Map<String, Set<String>>> callGraphs = Parser.errors;
    /**
     * Concurrent, so threads can record missing targets at once.
     */
    public static final Map<String, Map<String, Set<String>>> entries = new ConcurrentHashMap<>();

    private CallGraphRegistry() {
    }
}
