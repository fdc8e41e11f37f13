/*
 * Checks PathFilter, built from a path predicate that accepts paths under /app and a function from
 * a type to its file path. acceptsType applies the predicate to the type's path. acceptsInvocation
 * looks at the types on the invocation's input ports. Here it accepts the input from util.cs,
 * which the state maps through the name "caller" to the accepted Main class, and it rejects the
 * input from other.cs, which has no such mapping.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.DataFlowConnection;
import org.lorlerix.analysis.ar.nodes.InDataPort;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

class PathFilterTest {

  @Test
  void acceptsAnInvocationWhoseInputsAreReachedFromAnAcceptedPath() {
    ARClass appType = new ARClass("Main", new ARFile("/app/main.cs"));
    ARFile lib = new ARFile("/lib/util.cs");
    ARClass libType = new ARClass("Util", lib);
    ARClass other = new ARClass("Other", new ARFile("/lib/other.cs"));
    TypeAnalysisState state = TypeAnalysisState.empty();
    state.addMapping(lib, "caller", Collections.singleton(appType));
    PathFilter filter = new PathFilter(path -> path.startsWith("/app"), ARType::getFilepath);

    assertTrue(filter.acceptsInvocation(state, other, invocation(lib, libType)));
    assertFalse(filter.acceptsInvocation(state, other, invocation(lib, other)));
    assertTrue(filter.acceptsType(appType));
    assertFalse(filter.acceptsType(libType));
  }

  /**
   * Builds an invocation in the given file with a single in-port whose connection carries only the
   * given type.
   */
  private static ARInvocation invocation(ARFile file, ARType input) {
    ARInvocation invocation = new ARInvocation(file, "call");
    DataFlowConnection connection = new DataFlowConnection();
    connection.setData(Collections.singleton(input));
    invocation.getInDataPorts().add(new InDataPort(connection));
    return invocation;
  }
}
