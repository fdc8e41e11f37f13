/*
 * Tests the archive analysis end to end on jars compiled at test time. Before each test lib holds
 * Vuln.run, app holds Main, which calls Service, which calls lib.Vuln.run, and other holds a class
 * nothing calls; vulnerabilities are declared on lib and on other. JarAnalyzer fills the abstract
 * steps: jdeps produces the class dependencies, the archives give the entry classes, and
 * analyzeEntry only sleeps for a set time, so the deep step can be made to time out. The tests
 * check the rough traces, that the unreached dependency is left out, that the output files exist,
 * and that a timed-out entry keeps its rough traces.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.spi.ToolProvider;
import java.util.zip.ZipEntry;

import javax.tools.JavaCompiler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult.Status;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

class AbstractArchiveAnalyzerTest {

  /**
   * A fresh folder per test holds the sources, the jars and the out folder.
   */
  @TempDir
  Path dir;

  /**
   * Filled by jar in the order lib, app, other, and passed as both dependency lists to
   * runAnalysis.
   */
  private final List<DependencyInfo> dependencies = new ArrayList<>();
  /**
   * Keyed by the sha1 label, name plus "-sha1", the same label jar gives each dependency.
   */
  private final Map<String, Collection<AnalysisLibVulnerability>> elements = new HashMap<>();

  /** The caller's part: jdeps writes the class dependencies, the archives give the entries. */
  private static final class JarAnalyzer extends AbstractArchiveAnalyzer {
    /**
     * How long each analyzeEntry call sleeps; 0 makes it return at once.
     */
    private final long entryMillis;

    JarAnalyzer(AnalysisConfig config, long entryMillis) {
      super(config, new AgentContext());
      this.entryMillis = entryMillis;
    }

    @Override
    protected String getLogTag() {
      return "jar";
    }

    @Override
    protected Map<AnalysisPhase, Set<String>> buildEntryPointMap(List<DependencyInfo> dependencies, AnalysisVulnerabilityElements elements,
        String archive, File dotFolder, AnalysisState2 state, Map<Path, String> paths) {
      // -verbose:class reports dependencies class by class, -filter:none keeps dependencies inside
      // the same package, and -dotoutput writes the result as dot files into dotFolder.
      List<String> args = new ArrayList<>(Arrays.asList("-verbose:class", "-filter:none", "-dotoutput", dotFolder.getPath()));
      paths.keySet().forEach(path -> args.add(path.toString()));
      ToolProvider.findFirst("jdeps").get().run(System.out, System.err, args.toArray(new String[0]));
      // The entry points come from the archives themselves rather than from the jdeps output.
      return findEntryPoints(state, "", paths);
    }

    @Override
    protected Set<String> collectImpreciseEntities(Map<AnalysisPhase, Set<String>> entryPoints) {
      // The imprecise entities are every class of every entry phase, merged into one set.
      Set<String> classes = new HashSet<>();
      entryPoints.values().forEach(classes::addAll);
      return classes;
    }

    /**
     * Writes nothing, so the output files the second test checks are written by runAnalysis
     * itself.
     */
    @Override
    protected void writeResults(Collection<DependencyInfo> dependencies, Path input, AnalysisVulnerabilityElements elements,
        GlobalVulnerabilityAnalysisResult result) {
    }

    /**
     * Finds nothing: after the sleep it returns an empty result with false, so any trace reported
     * comes from the rough step.
     */
    @Override
    protected Pair<GlobalVulnerabilityAnalysisResult, Boolean> analyzeEntry(AnalysisLibVulnerability vulnerability, int steps,
        float step, String entry) {
      try {
        Thread.sleep(entryMillis);
      } catch (InterruptedException e) {
        // Restores the interrupt flag so the caller can still see the interruption.
        Thread.currentThread().interrupt();
      }
      return new Pair<>(new GlobalVulnerabilityAnalysisResult(), false);
    }
  }

  @BeforeEach
  void buildJars() throws Exception {
    // lib is built first because app and other compile with lib.jar on the class path, and app's
    // Service refers to lib.Vuln.
    jar("lib", "lib/Vuln.java", "package lib; public class Vuln { public static String run(String s) { return s; } }");
    jar("app", "app/Main.java", "package app; public class Main { public static void main(String[] a) { Service.go(); } }",
        "app/Service.java", "package app; class Service { static String go() { return lib.Vuln.run(\"x\"); } }");
    jar("other", "other/Unused.java", "package other; public class Unused { public static void go() { } }");
    // An element is written as class and method, separated by a colon.
    vulnerability("lib", "CVE-LIB", "lib.Vuln:run");
    vulnerability("other", "CVE-OTHER", "other.Unused:go");
  }

  @Test
  void roughAnalysisTracesTheEntryClassesToTheVulnerableClass() throws Exception {
    GlobalVulnerabilityAnalysisResult result = run(AnalysisType.RoughAnalysis, 0).first;

    AnalysisVulnerableElement element = result.getSha1ToVulnerableElements().get("lib-sha1").iterator().next();
    assertEquals("lib.Vuln", element.getElement());
    AnalysisVulnerabilityTrace expected = new AnalysisVulnerabilityTrace("CVE-LIB");
    // The expected trace runs from the vulnerable class lib.Vuln to app.Service, its direct
    // caller; -1 is given as the line of each step.
    expected.add(new AnalysisCodeInvocation("lib-sha1", "lib.Vuln", "lib.Vuln", -1));
    expected.add(new AnalysisCodeInvocation("app-sha1", "app.Service", "app.Service", -1));
    assertTrue(element.getVulnerableTraces().contains(expected), element.getVulnerableTraces().toString());
    // Exactly two traces are reported; the one above must be among them.
    assertEquals(2, element.getVulnerableTraces().size());
  }

  @Test
  void aDependencyNoEntryReachesIsLeftOutAndTheOutputsAreWritten() throws Exception {
    GlobalVulnerabilityAnalysisResult result = run(AnalysisType.RoughAnalysis, 0).first;

    // No class refers to other.Unused, so the other archive gets no vulnerable element.
    assertFalse(result.getSha1ToVulnerableElements().containsKey("other-sha1"));
    for (String output : new String[] {"ImpreciseReachableEntities.json", "vulnerableEntities.json", "paths.json"}) {
      assertTrue(Files.size(dir.resolve("out").resolve(output)) > 0, output);
    }
    // The caller of the vulnerable class must appear in the written paths.
    assertTrue(Files.readString(dir.resolve("out/paths.json")).contains("app.Service"));
  }

  @Test
  void anEntryThatTimesOutFailsAndKeepsItsRoughPaths() throws Exception {
    // Each entry sleeps 10 000 ms; the test expects this to exceed the timeout set in run, so the
    // deep step fails and the two rough traces stay in the result.
    Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, Status>>> result = run(AnalysisType.DeepAnalysis, 10_000);

    Collection<AnalysisVulnerableElement> reported = result.first.getSha1ToVulnerableElements().get("lib-sha1");
    assertEquals(2, reported.iterator().next().getVulnerableTraces().size());
  }

  private Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, Status>>> run(AnalysisType level, long entryMillis) {
    AnalysisConfig config = new AnalysisConfig(AnalysisConfig.JAVA_LANG, level);
    // Output goes to out inside the temp folder, where the second test looks for it.
    config.outDir = dir.resolve("out").toString();
    ((JarAnalysisConfig) config.getAnalyzer()).timeout = 300;
    // app.jar is the archive under analysis; the dependency jars come from the dependency list.
    return new JarAnalyzer(config, entryMillis).runAnalysis(dependencies, dir.resolve("app.jar").toString(),
        new AnalysisVulnerabilityElements(elements), null, dependencies);
  }

  private void vulnerability(String name, String id, String element) {
    elements.put(name + "-sha1", new ArrayList<>(Collections.singleton(new AnalysisLibVulnerability(name + "-sha1", name, id,
        Collections.singleton(new VulnerableElement(element, 0, 0, name + "-sha1"))))));
  }

  /**
   * Takes pairs of a source path and its source text, compiles them and packs the class files into
   * name.jar.
   */
  private void jar(String name, String... pathsAndSources) throws Exception {
    Path sources = Files.createDirectories(dir.resolve("src-" + name));
    List<String> args = new ArrayList<>(Arrays.asList("-d", sources.toString(), "-cp", dir.resolve("lib.jar").toString()));
    // Steps by two: index i is the path and i + 1 the source text of one file.
    for (int i = 0; i < pathsAndSources.length; i += 2) {
      Path source = sources.resolve(pathsAndSources[i]);
      Files.createDirectories(source.getParent());
      // writeString returns the path it wrote, which becomes a javac source argument.
      args.add(Files.writeString(source, pathsAndSources[i + 1]).toString());
    }
    JavaCompiler compiler = javax.tools.ToolProvider.getSystemJavaCompiler();
    // javac must exit with 0; any compile error fails the setup.
    assertEquals(0, compiler.run(null, null, null, args.toArray(new String[0])));
    File jar = dir.resolve(name + ".jar").toFile();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
      for (Path compiled : (Iterable<Path>) Files.walk(sources).filter(p -> p.toString().endsWith(".class"))::iterator) {
        // Entry names are relative to the source folder, such as app/Main.class, so the class
        // names in the jar follow the packages.
        out.putNextEntry(new ZipEntry(sources.relativize(compiled).toString()));
        out.write(Files.readAllBytes(compiled));
      }
    }
    // The sha1 label matches the keys vulnerability puts into elements.
    DependencyInfo dependency = new DependencyInfo(name, name + "-sha1", jar.getPath());
    dependency.setEuaArtifactId(name);
    dependencies.add(dependency);
  }
}
