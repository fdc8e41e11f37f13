/*
 * Builds a JavaScript call graph for a two-file app written into a temporary folder. It then
 * checks three things: that VulnerabilityPathFinder walks from the app's body to a function in the
 * library, that unresolved member calls are collected in CallGraphRegistry, and that
 * CallGraphExporter writes the graph as dot text. Each test gets fresh files and a fresh graph
 * from the @BeforeEach method. Paths are expressed as source line ranges through
 * LineNumberElement.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;

class CallGraphTest {

  @TempDir
  Path app;

  private File main;
  private File lib;
  private CallGraph graph;

  @BeforeEach
  void build() throws Exception {
    main = write("main.js", "const lib = require('./lib');\n"
        + "function start(x) {\n"
        + "  return lib.vulnerable(x);\n"
        + "}\n"
        + "start(1);\n"
        + "lib.missing();\n"
        + "new lib.Shape().area();\n");
    lib = write("lib.js", "function helper() { return 1; }\n"
        + "function vulnerable(x) {\n"
        + "  return x + helper();\n"
        + "}\n"
        + "const unused = () => 2;\n"
        + "class Shape {\n"
        + "  area() { return 1; }\n"
        + "}\n"
        + "module.exports = { vulnerable: vulnerable, unused, Shape };\n");
    // CallGraphRegistry.entries is static and outlives a single test. Clearing it keeps the
    // missing-member records of an earlier build from leaking into this one.
    CallGraphRegistry.entries.clear();
    JavaScriptCallGraphBuilder builder = CallGraphFactory.create(app.toFile(), Collections.singleton(main), new HashSet<>(Arrays.asList(main, lib)));
    graph = builder.build(builder.getRoot(), true);
  }

  @Test
  void findsThePathFromTheMainBodyToTheVulnerableFunction() throws Exception {
    List<List<CallGraphNode>> paths = findPaths(2, 4);

    assertEquals(1, paths.size());
    List<CallGraphNode> path = paths.get(0);
    // A path runs from the target back to the root. The file body of main.js shows up with an
    // empty name between start and FakeRoot.
    assertEquals(Arrays.asList("vulnerable", "start", "", "FakeRoot"),
        Arrays.asList(name(path.get(0)), name(path.get(1)), name(path.get(2)), name(path.get(3))));
    assertEquals(3, callLine(path.get(1), path.get(0)));
    assertEquals(5, callLine(path.get(2), path.get(1)));
  }

  @Test
  void noPathToAnUncalledFunctionAndMissingMembersAreRecorded() throws Exception {
    assertTrue(findPaths(5, 5).isEmpty());

    // Entries are grouped first by the current thread's name and then by the canonical path of the
    // calling file. The one missing member is lib.missing, recorded against lib.js.
    Set<String> missing = CallGraphRegistry.entries.get(Thread.currentThread().getName()).get(main.getCanonicalPath());
    assertEquals(1, missing.size(), missing.toString());
    assertTrue(missing.iterator().next().contains("lib.js/missing"), missing.toString());
  }

  @Test
  void exportsTheGraphAsDot() throws Exception {
    File dot = app.resolve("graph.dot").toFile();

    CallGraphExporter.exportGraph(graph, dot.getPath());

    String text = Files.readString(dot.toPath());
    assertTrue(text.startsWith("digraph"));
    assertTrue(text.contains("main.js/start:2>\" -> \"Node: <Code body of " + lib.getCanonicalPath() + "/vulnerable:2>\""), text);
  }

  private List<List<CallGraphNode>> findPaths(int start, int end) throws Exception {
    // The source range 0 to Integer.MAX_VALUE covers every line of main.js. The destination is
    // limited to the start and end lines given.
    LineNumberElement source = new LineNumberElement(app.toFile(), main, Collections.emptySet(), 0, Integer.MAX_VALUE);
    LineNumberElement destination = new LineNumberElement(app.toFile(), lib, Collections.singleton("f"), start, end);
    VulnerabilityPathFinder.prepareFile(destination.getRootDir(), destination.getFileName());
    return new VulnerabilityPathFinder(source, destination, graph).findPaths();
  }

  private static String name(CallGraphNode node) {
    String reference = node.getReference().toString();
    // Takes the text between the last '/' and the last ':' of the node's reference, so a reference
    // ending in "main.js/start:2" yields "start". Any node whose text mentions FakeRoot is
    // reported simply as "FakeRoot".
    return node.toString().contains("FakeRoot") ? "FakeRoot" : reference.substring(reference.lastIndexOf('/') + 1, reference.lastIndexOf(':'));
  }

  private static int callLine(CallGraphNode caller, CallGraphNode callee) {
    // Walks each outgoing edge of the caller and picks the first edge whose targets include the
    // callee. It maps the index of that edge's first call instruction to a source line, and
    // returns -1 when no edge leads to the callee.
    for (Iterator<CallGraphEdge> it = caller.successorEdges(); it.hasNext(); ) {
      CallGraphEdge edge = it.next();
      if (((CallGraphNodeImpl) caller).getTargets(edge).contains(callee)) {
        return ((LineNumberResolver) caller.getIr()).getLineNumber(caller.getIr().getCalls(edge)[0].getIndex());
      }
    }
    return -1;
  }

  private File write(String name, String code) throws Exception {
    return Files.writeString(app.resolve(name), code).toFile();
  }
}
