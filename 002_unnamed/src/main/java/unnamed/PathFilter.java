package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.LazyARFile;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Accepts a type or import when its path matches the predicate, or when some input type can reach
 * a matching path by walking mappings backwards.
 */
public final class PathFilter implements ResolverContext {

    private final Predicate<String> pathPredicate;
    private Function<ARType, String> pathFunction;

    public PathFilter(Predicate<String> pathPredicate, Function<ARType, String> pathFunction) {
        this.pathPredicate = pathPredicate;
        this.pathFunction = pathFunction;
    }

    /**
     * @param state        state from which reachability is calculated (incoming edges are simulated).
     * @param type         starting node in the traversal.
     * @param visited      set of visited nodes (each node is visited only once, avoiding loops).
     * @param pathPredicate predicate that is applied to paths of nodes.
     * @return true if a node with an accepted path is found.
     */
    private boolean searchReachable(TypeAnalysisState state, ARType type, HashSet<ARType> visited, Predicate<String> pathPredicate) {

        String fileName;

        // Files carry their own path; other types get it from pathFunction.
        if (type instanceof ARFile) {
            fileName = type.getFilepath();
        } else {
            fileName = pathFunction.apply(type);
        }

        if (pathPredicate.test(fileName)) {
            return true;
        }

        Set<TypeMapping> incomingEdges = new HashSet<>();

        // Collects mappings for the type and each enclosing parent, stopping at a lazy file so its
        // parents are not loaded.
        while (type != null) {
            incomingEdges.addAll(state.getMappings(type));

            if (type instanceof LazyARFile) {
                // skip parents
                break;
            } else {
                type = type.getParent();
            }
        }

        for (TypeMapping typeMapping : incomingEdges) {
            for (ARType source : typeMapping.getTypes()) {
                // Marking before recursing keeps each source visited once, so cycles terminate.
                if (!visited.contains(source)) {
                    // simulate incoming edge for type (go backwards towards call sites)
                    visited.add(source);
                    if (searchReachable(state, source, visited, pathPredicate)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public final boolean acceptsInvocation(TypeAnalysisState state, ARType type, ARInvocation invocation) {
        return pathPredicate.test(pathFunction.apply(type)) ||
                searchInvocationInputs(state, invocation, pathPredicate);
    }

    @Override
    public final boolean acceptsImport(TypeAnalysisState state, Import imported) {
        return pathPredicate.test(imported.getImportedFilepath()) || searchInvocationInputs(state, imported, pathPredicate);
    }

    @Override
    public final boolean acceptsType(ARType type) {
        return pathPredicate.test(pathFunction.apply(type));
    }

    @Override
    public final boolean acceptsImportPath(Import imported){
        return pathPredicate.test(imported.getImportedFilepath());
    }

    /**
     * Checks every type flowing into the invocation's input ports; each input starts with a fresh
     * visited set.
     */
    private boolean searchInvocationInputs(TypeAnalysisState state, ARInvocation invocation, Predicate<String> pathPredicate) {
        return invocation.getInDataPorts().stream()
                .map(inPort -> inPort.getConnection().getData())
                .flatMap(Collection::stream)
                .anyMatch(inputType -> searchReachable(state, inputType, new HashSet<>(), pathPredicate));
    }
}
