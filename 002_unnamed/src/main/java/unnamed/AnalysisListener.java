/*
 * Callback contract for analysis: a per-edge notification with the source node, both states and a
 * counter, a reset, and stack restoring and recording of indexed states.
 */
package unnamed;

import java.util.Stack;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;

/** Callbacks invoked during analysis. */
public interface AnalysisListener {

  void onEdge(
      final AnalysisNode from, final AnalysisState fromMemory, final AnalysisState toMemory, final int i);

  void reset();

  void restoreStack(Stack<IndexedState<Integer, AnalysisState>> transformerPassStack);

  void recordState(IndexedState<Integer, AnalysisState> toState);
}
