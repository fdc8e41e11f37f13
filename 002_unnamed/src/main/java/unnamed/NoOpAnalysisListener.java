/*
 * Listener whose four callbacks all have empty bodies, so analysis code that needs an
 * AnalysisListener can run without recording edges, states or stack restores.
 */
package unnamed;

import java.util.Stack;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;

public final class NoOpAnalysisListener implements AnalysisListener {

  @Override
  public final void onEdge(
      final AnalysisNode from,
      final AnalysisState fromState,
      final AnalysisState toState,
      final int iteration) {
  }

  @Override
  public final void reset() {
  }

  @Override
  public final void restoreStack(Stack<IndexedState<Integer, AnalysisState>> stack) {
  }

  @Override
  public final void recordState(IndexedState<Integer, AnalysisState> state) {
  }
}
