/*
 * Tests SolverState.solve, which runs the C language support over a source file and a core stub to
 * a fixed point and reports each edge and iteration to an AnalysisListener. Each run also appends
 * a row of counts to solver_stats_aggregation.csv in the temp directory. The constructor builds a
 * file in which a is assigned from b before b gets Helper, plus an invocation whose input already
 * carries Helper.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.DataFlowConnection;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.InDataPort;
import org.lorlerix.analysis.ar.nodes.StubNode;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

class SolverStateTest {

  private final ARFile file = new ARFile("/src/main.c");
  private final ARClass helper = new ARClass("Helper", file);
  private final ARFile core = new ARFile("/stubs/core.c");
  private final CLanguageSupport c = new CLanguageSupport(null);
  /**
   * Solved in this order: the source file, then a stub node over the core file.
   */
  private final List<AnalysisNode> nodes = Arrays.asList(file, new StubNode(core));

  SolverStateTest() {
    new ARClass("WSCollection", core);
    file.addNameToScope("a");
    file.addNameToScope("b");
    // a is assigned from b before b is known, so a second pass is needed
    file.add(new Assignment(file, "a", new Identifier(file, "b")));
    file.add(new Assignment(file, "b", new Identifier(file, "Helper")));
    DataFlowConnection input = new DataFlowConnection();
    input.setData(Collections.singleton(helper));
    file.add(new ARInvocation(file, "use")).getInDataPorts().add(new InDataPort(input));
  }

  /** Records each edge's iteration and the passes it is sent back to. */
  private static final class RecordingListener implements AnalysisListener {
    /**
     * edges is cleared on reset while recorded never is, so the final check that the two lists
     * match shows no reset discarded recorded edges.
     */
    final List<Integer> edges = new ArrayList<>();
    final List<Integer> recorded = new ArrayList<>();
    /**
     * -1 marks that restoreStack was never called.
     */
    int restoredPasses = -1;

    @Override
    public void onEdge(AnalysisNode from, AnalysisState fromMemory, AnalysisState toMemory, int i) {
      edges.add(i);
    }

    @Override
    public void reset() {
      edges.clear();
    }

    @Override
    public void restoreStack(Stack<IndexedState<Integer, AnalysisState>> stack) {
      // The stack size is the number of passes handed back.
      restoredPasses = stack.size();
    }

    @Override
    public void recordState(IndexedState<Integer, AnalysisState> state) {
      // The key is the iteration number the state belongs to.
      recorded.add(state.key);
    }
  }

  @Test
  void runsToAFixedPointAndTellsTheListenerEachEdge() {
    RecordingListener listener = new RecordingListener();

    TypeAnalysisState state = (TypeAnalysisState) SolverState.solve(c, nodes, listener);

    assertEquals(Collections.singleton(helper), state.getMapping(file, "a"));
    assertEquals(Collections.singleton(helper), state.getMapping(file, "b"));
    // Two edges per pass over three passes: the second pass resolves a once b is known, and the
    // third finds nothing new.
    assertEquals(Arrays.asList(1, 1, 2, 2, 3, 3), listener.edges);
    assertEquals(listener.edges, listener.recorded);
    assertEquals(2, listener.restoredPasses);
    // A second solve with a no-op listener yields an equal state, so the listener has no effect on
    // the result.
    assertEquals(state, SolverState.solve(c, nodes, new NoOpAnalysisListener()));
  }

  @Test
  public void eachRunAppendsARowOfItsCountsUnderOneHeader(@TempDir Path dir) throws Exception {
    // Points the temp directory at the test's own folder so the CSV lands there; finally restores
    // it even if solve throws.
    String tmp = System.getProperty("java.io.tmpdir");
    System.setProperty("java.io.tmpdir", dir.toString());
    try {
      SolverState.solve(c, nodes, new NoOpAnalysisListener());
      SolverState.solve(c, nodes, new NoOpAnalysisListener());
    } finally {
      System.setProperty("java.io.tmpdir", tmp);
    }

    List<String> lines = Files.readAllLines(dir.resolve("solver_stats_aggregation.csv"));
    // Two runs yield one header and two rows, so the header is written only when the file is new.
    assertEquals("Date, Name, #iterations, #types, #stub-visits, #stub-visits-from-core, #active-invocations", lines.get(0));
    assertEquals(3, lines.size());
    for (String row : lines.subList(1, 3)) {
      // Only the row's tail is checked, because the date varies. The tail holds the calling test's
      // class and method, then 3 iterations, 2 types, 3 stub visits, all 3 from core, and 1 active
      // invocation.
      assertTrue(row.endsWith(", unnamed.SolverStateTest#eachRunAppendsARowOfItsCountsUnderOneHeader, 3, 2, 3, 3, 1"), row);
    }
  }
}
