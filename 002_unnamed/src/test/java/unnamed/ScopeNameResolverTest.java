/*
 * Tests the state transformers made by ScopeNameResolverFactory and NonClassNameResolverFactory
 * over a small tree. The tree holds a file scope, classes Base and Child, with Base listed as
 * Child's processed superclass, and a method Run in Child. The scope resolver records each
 * assignment under the scope that declares the name. A field assigned inside a method lands on the
 * instance type, and an inherited name lands on the base class. The non-class resolver records
 * only non-class scopes. Applying a transformer returns a new state and leaves its input
 * unchanged.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.DataFlowConnection;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.OutDataPort;
import org.lorlerix.analysis.ar.nodes.TypeIdentifier;
import org.lorlerix.analysis.ar.nodes.TypeInstance;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

class ScopeNameResolverTest {

  private final ARFile file = new ARFile("/src/app.cs");
  private final ARClass helper = new ARClass("Helper", file);
  private final ARClass base = new ARClass("Base", file);
  private final ARClass child = new ARClass("Child", file);
  private final ARMethod run = new ARMethod("Run", child, false);

  @BeforeEach
  void buildTree() {
    file.addNameToScope("x");
    // The identifier names the class Child, so x in the file scope maps to {Child}.
    file.add(new Assignment(file, "x", new Identifier(file, "Child")));
    base.addNameToScope("inherited");
    child.getProcessedSuperclasses().add(base);
    child.addNameToScope("field");
    child.addNameToScope("counter");
    // Assigned in the class body itself, so the mapping goes on Child directly.
    child.add(new Assignment(child, "counter", new Identifier(child, "Helper")));
    // field is declared on Child but assigned inside Run, so it is recorded under
    // TypeInstance(child), and Child's own entry stays empty.
    run.add(new Assignment(run, "field", new Identifier(run, "Helper")));
    // inherited is declared only on Base, so lookup climbs the processed superclasses and the
    // mapping lands on Base.
    run.add(new Assignment(run, "inherited", new Identifier(run, "Helper")));
  }

  @Test
  void mapsDeclaredNamesByScopeBaseClassesAndThis() {
    TypeAnalysisState input = TypeAnalysisState.empty();

    TypeAnalysisState state = transform(new ScopeNameResolverFactory()).apply(input);

    assertEquals(Collections.singleton(child), state.getMapping(file, "x"));
    assertEquals(Collections.singleton(helper), state.getMapping(base, "inherited"));
    assertEquals(Collections.singleton(helper), state.getMapping(new TypeInstance(child), "field"));
    assertTrue(state.getMapping(child, "field").isEmpty());
    assertEquals(Collections.singleton(helper), state.getMapping(child, "counter"));
    // The input must still equal an empty state, which shows apply built a new state instead of
    // mutating its argument.
    assertEquals(TypeAnalysisState.empty(), input);
  }

  @Test
  void nonClassResolverLeavesClassScopesOut() {
    TypeAnalysisState state = transform(new NonClassNameResolverFactory()).apply(TypeAnalysisState.empty());

    assertEquals(Collections.singleton(child), state.getMapping(file, "x"));
    // Class-scope names get nothing here, whether they were assigned in the class body or in a
    // method.
    assertTrue(state.getMapping(child, "counter").isEmpty());
    assertTrue(state.getMapping(child, "field").isEmpty());
  }

  @Test
  void knownTypeIdentifiersSetTheirTypeOnTheOutgoingConnections() {
    // add returns the added node, so each TypeIdentifier can be wired to a connection in one step.
    DataFlowConnection known = connection(run.add(new TypeIdentifier(run, "/lib/types.cs", "Known")));
    DataFlowConnection unknown = connection(run.add(new TypeIdentifier(run, "/lib/types.cs", "Unknown")));
    // Only Known is registered, and the lookup happens when the transformer runs, after both
    // identifiers exist.
    TypeRegistry.register("/lib/types.cs", "Known", helper);

    transform(new ScopeNameResolverFactory()).apply(TypeAnalysisState.empty());

    assertEquals(Collections.<ARType>singleton(helper), known.getData());
    assertTrue(unknown.getData().isEmpty());
  }

  private Transformer<TypeAnalysisState> transform(ResolverTransformerFactory factory) {
    // Every transformer is built for the one file, with an accept-all filter.
    return factory.transform(file, Set.of(file), new AcceptAllFilter(), "", null);
  }

  /**
   * Gives the identifier an out port with one connection, so the test can read the types the
   * resolver writes onto it.
   */
  private static DataFlowConnection connection(TypeIdentifier identifier) {
    OutDataPort port = new OutDataPort();
    DataFlowConnection connection = new DataFlowConnection();
    port.getConnections().add(connection);
    identifier.getOutDataPorts().add(port);
    return connection;
  }
}
