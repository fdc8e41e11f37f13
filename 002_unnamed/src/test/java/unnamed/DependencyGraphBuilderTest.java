/*
 * Lays out a small Node.js project and checks DependencyGraphBuilder,
 * PathRelativizer.resolveModules and FallbackFileResolver against it. The project contains
 * relative and package requires, requires inside comments, a package whose main has no extension,
 * a package reached with an ES import, and two copies of the same package at different depths. The
 * module set passed in decides which files may appear. Each require is expected to resolve the way
 * Node would resolve it from the requiring file's own folder.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DependencyGraphBuilderTest {

  @TempDir
  Path app;

  @BeforeEach
  void writeApp() throws Exception {
    // PathRelativizer keeps static state, so it is reset before the files are laid out.
    PathRelativizer.reset();
    write("package.json", "{\"name\":\"app\",\"version\":\"1.0.0\",\"main\":\"main.js\"}");
    // main.js mixes single and double quotes and bare package names. It also holds two requires of
    // lib/b that sit inside a line comment and a block comment, and so must not give edges.
    write("main.js", "const a = require('./lib/a');\nconst pkg = require(\"pkg\");\nconst other = require('other');\n"
        + "// const b = require('./lib/b');\nconst url = 'http://x'; /* require('./lib/b') */\n");
    write("lib/a.js", "require('fmt');\nrequire('single');\nmodule.exports = 1;\n");
    write("node_modules/single.js", "");
    write("lib/b.js", "require('pkg');\n");
    // pkg's main is "src/main" with no extension, so resolution has to add .js.
    write("node_modules/pkg/package.json", "{\"name\":\"pkg\",\"version\":\"2.0.0\",\"main\":\"src/main\"}");
    write("node_modules/pkg/src/main.js", "import vuln from './vuln';\n");
    write("node_modules/pkg/src/vuln.js", "require('fmt');\nmodule.exports = function () {};\n");
    // One copy of fmt sits at the top level and one is nested under pkg. This lets the test check
    // that each file reaches the nearest copy.
    for (String fmt : new String[] {"node_modules/fmt", "node_modules/pkg/node_modules/fmt"}) {
      write(fmt + "/package.json", "{\"name\":\"fmt\"}");
      write(fmt + "/index.js", "");
    }
    write("node_modules/other/package.json", "{\"name\":\"other\"}");
    write("node_modules/other/index.js", "");
  }

  @Test
  void graphHoldsTheRequireEdgesOfTheGivenModules() throws Exception {
    Set<SourceModule> modules = new HashSet<>();
    // The module set holds the app, pkg and both copies of fmt, but not other. Modules are looked
    // up by folder or by package.json path.
    modules.add(ModuleIndex.findModule(app.toString()).get());
    modules.add(ModuleIndex.findModule(app.resolve("node_modules/pkg/package.json").toString()).get());
    modules.add(ModuleIndex.findModule(path("node_modules/fmt")).get());
    modules.add(ModuleIndex.findModule(path("node_modules/pkg/node_modules/fmt")).get());

    // The result is dot text whose edges are pairs of quoted canonical paths, built in the same
    // form as the edge helper builds them.
    String dot = new DependencyGraphBuilder().buildDependencyGraph(path("main.js"), modules, Collections.emptySet());

    assertTrue(dot.startsWith("digraph"));
    assertTrue(dot.contains(edge("main.js", "lib/a.js")), dot);
    assertTrue(dot.contains(edge("main.js", "node_modules/pkg/src/main.js")), dot);
    assertTrue(dot.contains(edge("node_modules/pkg/src/main.js", "node_modules/pkg/src/vuln.js")), dot);
    // other is required by main.js, but its module is not in the set, so nothing about it may
    // appear.
    assertFalse(dot.contains("other"), dot);
    // lib/b.js is only referenced inside comments, so it must not be a node.
    assertFalse(dot.contains("lib/b.js"), dot);
    // each file's edge goes to the copy of fmt that its own require resolves to
    assertTrue(dot.contains(edge("lib/a.js", "node_modules/fmt/index.js")), dot);
    assertTrue(dot.contains(edge("node_modules/pkg/src/vuln.js", "node_modules/pkg/node_modules/fmt/index.js")), dot);
    assertFalse(dot.contains(edge("lib/a.js", "node_modules/pkg/node_modules/fmt/index.js")), dot);
    // a single script right inside node_modules belongs to the application's module
    assertTrue(dot.contains(edge("lib/a.js", "node_modules/single.js")), dot);
  }

  @Test
  void resolveModulesReturnsTheFilesThatReachAVulnerableFile() throws Exception {
    // Only pkg is given as a module, and vuln.js inside it is the vulnerable file.
    Set<SourceModule> modules = Collections.singleton(ModuleIndex.findModule(path("node_modules/pkg")).get());

    Set<File> files = new PathRelativizer().resolveModules(app.toString(),
        Collections.singleton(new File(path("node_modules/pkg/src/vuln.js"))), modules,
        new AnalysisConfig("javascript", AnalysisType.DeepAnalysis));

    // main.js reaches vuln.js through pkg's main.js, so both are kept. lib/a.js and lib/b.js have
    // no path to vuln.js and are expected to be left out.
    assertTrue(files.contains(new File(path("main.js"))), files.toString());
    assertTrue(files.contains(new File(path("node_modules/pkg/src/main.js"))), files.toString());
    assertFalse(files.contains(new File(path("lib/a.js"))), files.toString());
    assertFalse(files.contains(new File(path("lib/b.js"))), files.toString());
  }

  @Test
  void fallbackResolverTriesTheFilesOwnFolderWhenCwdFails() throws Exception {
    FallbackFileResolver resolver = new FallbackFileResolver();

    // "lib/a" is resolved against the given folder with .js added.
    assertEquals(new File(path("lib/a.js")), resolver.resolve(app.toFile(), new File("lib/a")).getFile());
    // With a null folder, an absolute path still resolves with the extension added.
    assertEquals(new File(path("lib/a.js")), resolver.resolve(null, new File(path("lib/a"))).getFile());
    // getMainFile reads pkg's package.json and turns "src/main" into src/main.js.
    assertEquals(new File(path("node_modules/pkg/src/main.js")), ModuleIndex.getMainFile(new File(path("node_modules/pkg")), "pkg"));
  }

  private String edge(String from, String to) {
    // Builds an edge as the dot text writes it, with no spaces around the arrow.
    return String.format("\"%s\"->\"%s\"", path(from), path(to));
  }

  private String path(String relative) {
    try {
      return app.resolve(relative).toFile().getCanonicalPath();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private void write(String relative, String text) throws Exception {
    Files.createDirectories(app.resolve(relative).getParent());
    Files.writeString(app.resolve(relative), text);
  }
}
