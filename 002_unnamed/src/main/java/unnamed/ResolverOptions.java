/*
 * The language-specific side of the type analysis. SolverState.solve starts from createEmptyState,
 * builds one transformer per node with createTransformer and asks acceptsInvocation which
 * invocation and input type pairs to count; the other methods load files and types, map methods
 * into a state and resolve call targets.
 */
package unnamed;

import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/** What a language gives the type analysis: its files and types, transformers, states and call targets. */
public interface ResolverOptions {

    ResolverContext getFilter();

    AnalysisState restrictToReachable(ARType dependency, AnalysisState state);

    @SuppressWarnings("rawtypes")
    Transformer createTransformer(AnalysisNode node);

    void addMethodMapping(AnalysisState state, ARMethod method);

    Set<ARType> getRelatedTypes(ARType type);

    AnalysisState createEmptyState();

    ARFile loadFile(String filepath);

    ARType getType(String importedFilepath, String type);

    String getNamespace();

    List<MethodTarget> resolveCall(ARMethod method, MethodInvocation invocation, List<Set<ARType>> inputs);

    void clearCache();

    /**
     * Takes the invocation before the type, the reverse of ResolverContext.acceptsInvocation;
     * SolverState counts an invocation only for the types this returns true for.
     */
    boolean acceptsInvocation(TypeAnalysisState state, ARInvocation invocation, ARType type);
}
