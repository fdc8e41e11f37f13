/*
 * Writes a small Node.js app and a vulnerable package into a temporary folder and runs
 * JavaScriptReachabilityAnalyzer over it. Each test checks the code-invocation traces that lead
 * from the app to a vulnerable line range. Vulnerabilities are keyed by one shared sha1 and given
 * as a file plus a start and end line, while dependencies are passed as DependencyInfo trees.
 * Other tests cover uncalled or missing functions, dependencies without a sha1, and running tools
 * from a jar. The last test drives CallGraphBuilder directly to see what happens on timeout and
 * whether any pool thread is left running.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.analysis.utils.ExtractionHelper;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

class JavaScriptReachabilityAnalyzerTest {

  /**
   * One sha1 ties together the library's DependencyInfo, the vulnerability map key and the
   * per-sha1 status map returned by analyze.
   */
  private static final String SHA1 = "0a1b2c";

  @TempDir
  Path app;

  private DependencyInfo library;
  private JavaScriptReachabilityAnalyzer analyzer;

  @BeforeEach
  void writeApp() throws Exception {
    write("package.json", "{\"name\":\"app\",\"version\":\"1.0.0\",\"main\":\"index.js\"}");
    write("node_modules/vuln-lib/package.json", "{\"name\":\"vuln-lib\",\"version\":\"1.2.3\",\"main\":\"lib/parse.js\"}");
    write("node_modules/vuln-lib/lib/parse.js", "function parse(s) {\n"
        + "  return s.trim();\n"
        + "}\n"
        + "module.exports = { parse: parse };\n");
    // The dependency points at the package.json of vuln-lib, not at its folder.
    library = new DependencyInfo("vuln-lib", SHA1, app.resolve("node_modules/vuln-lib/package.json").toString());
    analyzer = new JavaScriptReachabilityAnalyzer(new AnalysisConfig("javascript", AnalysisType.DeepAnalysis), new AgentContext());
  }

  @Test
  void tracesTheApplicationCallsToTheVulnerableFunction() throws Exception {
    String index = write("index.js", "const lib = require('vuln-lib');\n"
        + "function run(text) {\n"
        + "  return lib.parse(text);\n"
        + "}\n"
        + "run(' x ');\n");
    // Captures the threads alive before the analysis so any pool thread it starts can be found
    // afterwards.
    Set<Thread> before = Thread.getAllStackTraces().keySet();

    List<AnalysisCodeInvocation> invocations = traces(analyze(vulnerability("CVE-1", "lib/parse.js"))).get(0).getCodeInvocations();

    // Invocations run from the app's file scope down to the vulnerable file. App files are tagged
    // APPLICATION and package files EXTENSION, and the final entry has an empty name and line -1.
    assertEquals(Arrays.asList(
        new AnalysisCodeInvocation("APPLICATION", "_FILE_SCOPE_", index, 5),
        new AnalysisCodeInvocation("APPLICATION", "run", index, 3),
        new AnalysisCodeInvocation("EXTENSION", "", canonical("node_modules/vuln-lib/lib/parse.js"), -1)), invocations);
    assertNoThreadLeftFrom(before);
  }

  @Test
  void fromAJarTheJsToolFolderThatIsSetIsUsedAndKept(@TempDir Path tools) throws Exception {
    write("index.js", "require('vuln-lib').parse('x');\n");
    // Recreates the layout the analyzer expects inside the tools folder: the parser script is
    // copied and its node_modules is linked.
    Path ast = Files.createDirectories(tools.resolve("NodeJsJavaScriptAST"));
    Files.copy(Paths.get("../NodeJsJavaScriptAST/javaScriptParser.js"), ast.resolve("javaScriptParser.js"));
    Files.createSymbolicLink(ast.resolve("node_modules"), Paths.get("../NodeJsJavaScriptAST/node_modules").toAbsolutePath());
    // Forcing a jar path inside tools makes ExtractionHelper act as if the code runs from a jar
    // there. The system property then points the JS tool folder at tools.
    ExtractionHelper.INSTANCE.setForcedJarPath(tools.resolve("caller.jar"));
    System.setProperty("lorlerix.tools.js", tools.toString());
    try {
      assertFalse(traces(analyze(vulnerability("CVE-1", "lib/parse.js"))).get(0).getCodeInvocations().isEmpty());
      // The parser file must still be there after the run, so a folder that was set is used as it
      // is and kept.
      assertTrue(Files.isRegularFile(ast.resolve("javaScriptParser.js")));
    } finally {
      // Both are global settings, so they are cleared even when an assertion fails, to keep them
      // out of later tests.
      System.clearProperty("lorlerix.tools.js");
      ExtractionHelper.INSTANCE.setForcedJarPath(null);
    }
  }

  @Test
  void tracesAClassMethodCalledOnInstancesAndNoUncalledFunction() throws Exception {
    String parse = write("node_modules/vuln-lib/lib/parse.js", "function parse(s) {\n"
        + "  return s.trim();\n"
        + "}\n"
        + "class Parser {\n"
        + "  run(s) {\n"
        + "    return this.clean(s);\n"
        + "  }\n"
        + "  clean(s) {\n"
        + "    return s.trim();\n"
        + "  }\n"
        + "}\n"
        + "module.exports = { parse, Parser };\n");
    String page = write("lib/page.js", "const { Parser } = require('vuln-lib');\n"
        + "class Page {\n"
        + "  html(s) {\n"
        + "    return this.text(s);\n"
        + "  }\n"
        + "  text(s) {\n"
        + "    const parser = new Parser();\n"
        + "    return parser.run(s);\n"
        + "  }\n"
        + "}\n"
        + "module.exports = { Page };\n");
    String index = write("index.js", "const { Page } = require('./lib/page');\nnew Page().html(' x ');\n");

    List<AnalysisVulnerabilityTrace> traces = traces(analyze(vulnerability("CVE-1", "lib/parse.js"), vulnerability("CVE-2", "lib/parse.js", 8, 10)));

    assertEquals(1, traces.size());
    // The chain goes through calls made on this and on a new instance. It runs file scope, then
    // html, then text, then run in the library, then the target, each with the line of its call.
    assertEquals(Arrays.asList(
        new AnalysisCodeInvocation("APPLICATION", "_FILE_SCOPE_", index, 2),
        new AnalysisCodeInvocation("APPLICATION", "html", page, 4),
        new AnalysisCodeInvocation("APPLICATION", "text", page, 8),
        new AnalysisCodeInvocation("EXTENSION", "run", parse, 6),
        new AnalysisCodeInvocation("EXTENSION", "", parse, -1)), traces.get(0).getCodeInvocations());
  }

  @Test
  void aDependencyWithoutSha1OnTheWayToTheVulnerableOneIsPassed() throws Exception {
    write("index.js", "require('vuln-lib').parse('x');\n");
    write("node_modules/wrapper/package.json", "{\"name\":\"wrapper\",\"version\":\"1.0.0\"}");
    // wrapper has no sha1 and holds the vulnerable library as a child. The analysis has to pass
    // through it to reach vuln-lib.
    DependencyInfo wrapper = new DependencyInfo("wrapper", null, app.resolve("node_modules/wrapper/package.json").toString());
    wrapper.getChildren().add(library);

    assertFalse(traces(analyze(Collections.singletonList(wrapper), vulnerability("CVE-1", "lib/parse.js"))).get(0).getCodeInvocations().isEmpty());
  }

  @Test
  void anUncalledFunctionGetsOnlyItsRoughTrace() throws Exception {
    // The app calls render, which the package lacks, so parse is never reached and only a trace
    // with no invocations is expected.
    write("index.js", "const lib = require('vuln-lib');\nlib.render('x');\n");

    List<AnalysisVulnerabilityTrace> traces = traces(analyze(vulnerability("CVE-1", "lib/parse.js")));

    assertEquals(1, traces.size());
    assertTrue(traces.get(0).getCodeInvocations().isEmpty());
  }

  @Test
  void anElementMissingFromThePackageIsReportedInvalidAndTheAnalysisGoesOn() throws Exception {
    write("index.js", "require('vuln-lib').parse('x');\n");
    // lib/gone.js is not in the package, so this element can't be resolved.
    AnalysisLibVulnerability missing = vulnerability("CVE-2", "lib/gone.js");
    // Counts the messages already queued so the check below looks only at messages added by this
    // run.
    int queued = LoggerQueueSingleton.getInstance().getMessages().size();

    Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, Status>>> result =
        analyze(vulnerability("CVE-1", "lib/parse.js"), missing);

    // The missing element is reported with an EUA280 message, and its elements are kept in
    // invalidElements. Its status is FAILURE, while CVE-1 in the same run still gets a full trace.
    assertTrue(LoggerQueueSingleton.getInstance().getMessages().subList(queued, LoggerQueueSingleton.getInstance().getMessages().size())
        .stream().anyMatch(message -> message.toString().startsWith("EUA280")));
    assertEquals(missing.getElements(), analyzer.invalidElements.get(missing));
    assertEquals(Status.FAILURE, result.second.get(SHA1).get("CVE-2"));
    assertFalse(traces(result).get(0).getCodeInvocations().isEmpty());
  }

  @Test
  void callGraphBuilderReturnsTheGraphAndMarksARoughTraceOnTimeout() throws Exception {
    File index = new File(write("index.js", "require('vuln-lib').parse('x');\n"));
    AnalysisConfig config = new AnalysisConfig("javascript", AnalysisType.DeepAnalysis);
    AnalysisLibVulnerability vulnerability = vulnerability("CVE-1", "lib/parse.js");
    GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
    Map<File, Set<File>> failed = new HashMap<>();
    CallGraphBuilder builder = new CallGraphBuilder(config, new VulnerabilityResultMapper(), analyzer);

    // A successful build returns the graph and adds no trace to the result.
    assertNotNull(builder.buildCallGraphWithTimeout(app.toString(), result, vulnerability, 1, Collections.singleton(index), index, failed));
    assertTrue(result.getAllTraces().isEmpty());

    File unparsed = new File(write("other.js", "require('vuln-lib').parse('y');\n"));
    // With euaCx100 set to "1", getEuaTimeout returns 1, which is expected to make this build
    // throw TimeoutException.
    config.options = Collections.singletonMap("euaCx100", "1");
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    assertThrows(TimeoutException.class,
        () -> builder.buildCallGraphWithTimeout(app.toString(), result, vulnerability, 2, Collections.singleton(unparsed), unparsed, failed));
    assertNoThreadLeftFrom(before);
    // On timeout, the builder still adds one trace to the result and records the file in failed.
    assertEquals(1, result.getAllTraces().size());
    assertTrue(failed.containsKey(unparsed));
  }

  /** Pool threads started since {@code before} end once their work is done or cancelled. */
  private static void assertNoThreadLeftFrom(Set<Thread> before) throws InterruptedException {
    // Only threads that are new and not daemon threads are checked. Each one gets up to 10000 ms
    // to finish before it must no longer be alive.
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(thread) && !thread.isDaemon()) {
        thread.join(10000);
        assertFalse(thread.isAlive(), thread.getName());
      }
    }
  }

  private Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, Status>>> analyze(AnalysisLibVulnerability... vulnerabilities) {
    return analyze(Collections.singletonList(library), vulnerabilities);
  }

  private Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, Status>>> analyze(List<DependencyInfo> dependencies,
      AnalysisLibVulnerability... vulnerabilities) {
    Map<String, Collection<AnalysisLibVulnerability>> elements = new HashMap<>();
    // All vulnerabilities are filed under the one SHA1 key, and the dependency list is passed as
    // both the first and the last argument.
    elements.put(SHA1, Arrays.asList(vulnerabilities));
    return analyzer.analyze(dependencies, app.toString(), new AnalysisVulnerabilityElements(elements), null, dependencies);
  }

  private static List<AnalysisVulnerabilityTrace> traces(Pair<GlobalVulnerabilityAnalysisResult, ?> result) {
    // Copies the traces into a list so tests can take the first one by index.
    return new java.util.ArrayList<>(result.first.getAllTraces());
  }

  private static AnalysisLibVulnerability vulnerability(String id, String file) {
    return vulnerability(id, file, 1, 3);
  }

  private static AnalysisLibVulnerability vulnerability(String id, String file, int start, int end) {
    return new AnalysisLibVulnerability(SHA1, "vuln-lib", id, Collections.singleton(new VulnerableElement(file, start, end, SHA1)));
  }

  private String canonical(String relative) throws Exception {
    return app.resolve(relative).toFile().getCanonicalPath();
  }

  private String write(String relative, String text) throws Exception {
    Files.createDirectories(app.resolve(relative).getParent());
    Files.writeString(app.resolve(relative), text);
    // Returns the canonical path so it can be compared with the file names in the invocations.
    return canonical(relative);
  }
}
