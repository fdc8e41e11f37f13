/*
 * Compiles two small C# assemblies into a project folder and runs DotNetDependencyAnalyzer over
 * them. The checks cover which vulnerable elements are found or whitelisted, how a dependency
 * without a sha1 is reported, how an exporter failure comes back to the caller, and how
 * fillDllPaths links project paths to modules. The logger singleton's temp path is pointed at the
 * test folder before each test and restored after it, because the analyzer writes its data files
 * under that path. Vulnerabilities are always filed under the sha1 of the compiled Acme.Lib
 * assembly.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.hash.Hashing;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/** The stand-in dotnet host is laid out in target/dotnet-host, which the build puts first on PATH. */
class DotNetDependencyAnalyzerTest {

  private final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
  private final Path logFolder = logger.getLorlerixPath();
  /**
   * Maps a library sha1 to its vulnerabilities. The helper methods fill it, and analyze wraps it
   * in AnalysisVulnerabilityElements.
   */
  private final Map<String, Collection<AnalysisLibVulnerability>> elements = new HashMap<>();
  private final List<DependencyInfo> dependencies = new ArrayList<>();

  @TempDir
  Path dir;

  private Path project;
  private String sha1;

  @BeforeEach
  void buildProject() throws Exception {
    Path host = Files.createDirectories(Paths.get("target", "dotnet-host"));
    // REPLACE_EXISTING lets the copy succeed when another test has already placed the dotnet
    // script in target/dotnet-host.
    Files.copy(Paths.get("..", "stubs", "dotnet", "dotnet"), host.resolve("dotnet"), StandardCopyOption.REPLACE_EXISTING);
    // Redirects the logger so that files the analyzer writes, such as
    // data/dotnet_dot_exporter_output.txt, land in the temporary folder.
    logger.setNewTempPath(dir);
    project = Files.createDirectories(dir.resolve("project"));
    // Acme.Lib holds one type, Parser, with a property Name and a static Parse method.
    Path lib = assembly("Acme.Lib", "namespace Acme.Text { public class Parser {"
        + " public string Name { get; set; } public static int Parse(string s) { return s.Length; } } }");
    // Other puts Extra in the same namespace but in a separate DLL. This lets a test tell a search
    // across all DLLs apart from one limited to Acme.Lib.
    assembly("Other", "namespace Acme.Text { public class Extra { public void Run() { } } }");
    // The sha1 of the compiled Acme.Lib.dll is the key for the dependency, the vulnerabilities and
    // the result map.
    sha1 = com.google.common.io.Files.asByteSource(lib.toFile()).hash(Hashing.sha1()).toString();
    DependencyInfo dependency = new DependencyInfo("Acme.Lib", sha1, lib.toString());
    // Registers Other.dll as a module of the Acme.Lib dependency, so Other.dll is searched as part
    // of it.
    dependency.getDependencyModulesToPaths().put("Other.dll", project.resolve("Other.dll").toString());
    dependencies.add(dependency);
  }

  @AfterEach
  void restoreLogFolder() {
    logger.setNewTempPath(logFolder);
  }

  @Test
  void declaredElementsAreFoundAndMissingOnesReported() throws Exception {
    AnalysisLibVulnerability declared = vulnerability("CVE-1", "Acme.Text.Parser:Parse", "Acme.Text.Parser:Name");
    // Parser has no Missing member, so this element can't be found and is expected to end up
    // whitelisted.
    AnalysisLibVulnerability missing = vulnerability("CVE-2", ".Acme.Text.Parser:Missing");

    GlobalVulnerabilityAnalysisResult result = analyze(new DotNetDependencyAnalyzer(config(), new AnalyzerSettings(dir.toString())));

    assertFalse(declared.isWhitelisted());
    assertTrue(missing.isWhitelisted());
    // The two entries match the two elements that CVE-1 declares.
    assertEquals(2, result.getSha1ToVulnerableElements().get(sha1).size());
    // The exporter's summary line counts one type for Acme.Lib, which is Parser.
    assertTrue(Files.readString(dir.resolve("data/dotnet_dot_exporter_output.txt")).contains("Acme.Lib: 1 types"));
  }

  @Test
  void aDllWithTheElementsSha1NarrowsTheSearchAndDependenciesWithoutSha1AreDropped() throws Exception {
    // Extra:Run lives only in Other.dll. With no element sha1, the search covers every module and
    // finds it, so the vulnerability is not whitelisted.
    AnalysisLibVulnerability anywhere = elementsWithSha1("CVE-3", null, "Acme.Text.Extra:Run");
    // With the element sha1 set to Acme.Lib's hash, the search is limited to Acme.Lib.dll, which
    // has no Extra. The element is therefore whitelisted and recorded in reportedElements.
    AnalysisLibVulnerability narrowed = elementsWithSha1("CVE-4", sha1, "Acme.Text.Extra:Run");
    dependencies.add(new DependencyInfo("Unknown", null, null));
    // Counts the messages already queued so the check below looks only at messages added by this
    // run.
    int queued = logger.getMessages().size();
    DotNetDependencyAnalyzer analyzer = new DotNetDependencyAnalyzer(config(), new AnalyzerSettings(dir.toString()));

    analyze(analyzer);

    assertFalse(anywhere.isWhitelisted());
    assertTrue(narrowed.isWhitelisted());
    assertTrue(analyzer.reportedElements.containsKey(narrowed));
    // The dependency with a null sha1 is dropped and reported with an EUA010 message that names
    // it.
    assertTrue(logger.getMessages().subList(queued, logger.getMessages().size()).stream()
        .anyMatch(message -> message.toString().startsWith("EUA010: Unknown")));
  }

  @Test
  void aFailingExporterReachesTheCaller() throws Exception {
    // A file that is not a valid assembly makes the exporter fail.
    Files.writeString(project.resolve("Broken.dll"), "not an assembly");
    dependencies.add(new DependencyInfo("Broken", "b0", project.resolve("Broken.dll").toString()));
    // Files a vulnerability so there is an element for the analyzer to look for when it runs.
    vulnerability("CVE-5", "Acme.Text.Parser:Parse");

    // The failure is expected as a RuntimeException whose message names the unreadable assembly
    // path.
    RuntimeException failure = assertThrows(RuntimeException.class,
        () -> analyze(new DotNetDependencyAnalyzer(config(), new AnalyzerSettings(dir.toString()))));
    assertTrue(failure.getMessage().contains("Cannot read assembly " + project.resolve("Broken.dll")), failure.getMessage());
  }

  @Test
  void aProjectPathEndingInTheMarkerIsLinkedBeforeTheModulesUnderTheMarker() throws Exception {
    DependencyKey key = new DependencyKey("Other");
    // A LinkedHashMap fixes the iteration order: Lib.dll maps to s2 first, then the path ending in
    // Other maps to s1.
    Map<Path, String> project2Dlls = new LinkedHashMap<>();
    project2Dlls.put(project.resolve("Lib.dll"), "s2");
    project2Dlls.put(project.resolve("Other"), "s1");
    Map<String, Set<String>> sha1ToModules = new HashMap<>();
    // sha1ToModules also has an "Other" entry pointing at s2. The expected result holds only s1,
    // so the project path whose last part equals the key's name wins over the modules listed under
    // that name.
    sha1ToModules.put("X", new HashSet<>(Collections.singleton("s1")));
    sha1ToModules.put("Other", new HashSet<>(Collections.singleton("s2")));

    Set<String> linked = new DotNetDependencyAnalyzer(config(), new AnalyzerSettings(dir.toString()))
        .fillDllPaths(Collections.singletonMap(key, new HashSet<>()), project2Dlls, sha1ToModules);

    assertEquals(Collections.singleton("s1"), linked);
  }

  private GlobalVulnerabilityAnalysisResult analyze(DotNetDependencyAnalyzer analyzer) throws Exception {
    // Each analysis uses a fresh AnalysisRequest and the same project folder and dependency list.
    return analyzer.analyze(project, dependencies, new AnalysisVulnerabilityElements(elements), new AnalysisRequest());
  }

  private AnalysisConfig config() {
    return new AnalysisConfig(AnalysisConfig.DOTNET_LANG, AnalysisType.DeepAnalysis);
  }

  private AnalysisLibVulnerability vulnerability(String id, String... names) {
    return elementsWithSha1(id, null, names);
  }

  private AnalysisLibVulnerability elementsWithSha1(String id, String elementSha1, String... names) {
    List<VulnerableElement> vulnerable = new ArrayList<>();
    // Line values are 0 for every element. The given sha1, which may be null, limits the search to
    // the DLL with that hash.
    Arrays.stream(names).forEach(name -> vulnerable.add(new VulnerableElement(name, 0, 0, elementSha1)));
    AnalysisLibVulnerability vulnerability = new AnalysisLibVulnerability(sha1, "Acme.Lib", id, vulnerable);
    // Every vulnerability is filed under Acme.Lib's sha1 whatever its element sha1, so several
    // calls add to one list.
    elements.computeIfAbsent(sha1, key -> new ArrayList<>()).add(vulnerability);
    return vulnerability;
  }

  private Path assembly(String name, String code) throws Exception {
    Path source = Files.writeString(dir.resolve(name + ".cs"), code);
    Path dll = project.resolve(name + ".dll");
    // Compiles a single C# file into a DLL with mcs and requires exit code 0. inheritIO sends the
    // compiler's output to the test's console.
    assertEquals(0, new ProcessBuilder("mcs", "-target:library", "-out:" + dll, source.toString()).inheritIO().start().waitFor());
    return dll;
  }
}
