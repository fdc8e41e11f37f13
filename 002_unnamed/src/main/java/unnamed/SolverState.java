/*
 * Computes a fixed point of the type analysis and gathers statistics on the way. solve applies
 * every node's transformer in turn, passing each output state on to the next node, and repeats
 * whole passes until a pass ends on the same state it began with. Each node's output goes to the
 * listener, and count records the stubs, types and accepted invocation and type pairs it meets;
 * SolverStatsReporter reads these counts after the run. One SolverState lives per solve call, so
 * the counts never carry over between runs.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.InDataPort;
import org.lorlerix.analysis.ar.nodes.StubNode;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Runs the type analysis: passes over the nodes, each applying the node's transformer to the
 * state, until a pass changes nothing. Keeps the counts the statistics report reads.
 */
public final class SolverState {

    /**
     * Passes started so far; the first pass is 1, and the listener sees this number with every
     * edge.
     */
    int iterations;
    final Set<ARType> types = new HashSet<>();
    /**
     * Visits per stub id, summed over all passes: a stub met once in each of three passes ends at
     * 3.
     */
    final Map<Integer, Integer> stubVisits = new HashMap<>();
    /**
     * Each accepted invocation and input type pair, with the top-level nodes it was found under; a
     * multimap, so a pair may map to several nodes.
     */
    final Multimap<InvocationTypeKey, AnalysisNode> activeInvocations = HashMultimap.create();

    private SolverState() {
    }

    static String formatTimestamp(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** The state at the fixed point; the listener sees every edge, and the run's statistics are reported. */
    @SuppressWarnings("unchecked")
    public static AnalysisState solve(ResolverOptions options, Collection<? extends AnalysisNode> nodes, AnalysisListener listener) {
        SolverState solver = new SolverState();
        Stack<IndexedState<Integer, AnalysisState>> passes = new Stack<>();
        AnalysisState state = options.createEmptyState();
        listener.reset();
        do {
            // Keeps the state this pass starts from, which the loop test compares against at the
            // end of the pass.
            passes.push(new IndexedState<>(++solver.iterations, state));
            for (AnalysisNode node : nodes) {
                // Each node sees the state the previous node produced. With nodes A and B, pass 1
                // goes S0 to S1 to S2, and since S2 differs from S0 a pass 2 starts from S2.
                AnalysisState next = ((Transformer<AnalysisState>) options.createTransformer(node)).apply(state);
                listener.onEdge(node, state, next, solver.iterations);
                listener.recordState(new IndexedState<>(solver.iterations, next));
                // Counting runs on every node in every pass, so stub and invocation counts grow
                // with the number of passes.
                solver.count(node, next, options);
                state = next;
            }
        } while (!state.equals(passes.peek().value));
        // the last pass changed nothing: the solver goes back to the state it started from
        passes.pop();
        // The listener gets back the start states of every pass but the last.
        listener.restoreStack(passes);
        SolverStatsReporter.report(solver);
        return state;
    }

    /**
     * Every node must be an AbstractRepresentationNode, since the cast below is made for all
     * nodes.
     */
    private void count(AnalysisNode node, AnalysisState state, ResolverOptions options) {
        if (node instanceof StubNode) {
            stubVisits.merge(((StubNode) node).getId(), 1, Integer::sum);
        }
        if (node instanceof ARType) {
            types.add((ARType) node);
            // Adds the type's declarations as well, so they are counted even when they are not
            // nodes themselves.
            types.addAll(((ARType) node).getDeclarations());
        }
        countInvocations(node, (AbstractRepresentationNode) node, state, options);
    }

    /**
     * Walks the node's whole subtree, crediting an invocation found at any depth to the top-level
     * node being solved.
     */
    private void countInvocations(AnalysisNode node, AbstractRepresentationNode child, AnalysisState state, ResolverOptions options) {
        if (child instanceof ARInvocation) {
            for (InDataPort port : ((ARInvocation) child).getInDataPorts()) {
                for (ARType type : port.getConnection().getData()) {
                    // Only pairs the options accept are kept; the state must be a
                    // TypeAnalysisState for this cast.
                    if (options.acceptsInvocation((TypeAnalysisState) state, (ARInvocation) child, type)) {
                        activeInvocations.put(new InvocationTypeKey((ARInvocation) child, type), node);
                    }
                }
            }
        }
        child.getChildren().forEach(grandchild -> countInvocations(node, grandchild, state, options));
    }
}
