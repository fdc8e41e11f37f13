/*
 * Tests that LoadFileResolver turns one constant URL argument naming an existing script into a
 * FILE result for that script and adds the script's root node to the context graph. Every other
 * argument shape falls through to the delegate's result. The resolve helper gives each call a
 * fresh State and Request and a frame whose second register carries the given constants as facts.
 * The AnalysisContext is shared by every call within a test.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadFileResolverTest {

  /**
   * The delegate's fixed answer; assertSame against it shows the resolver passed the delegate's
   * own object through rather than building a new result.
   */
  private final ResolveResult loadFile =
      new ResolveResult(null, NodeTypes.typeOf(NodeLookup.of(Kind.ROOT, Names.of("Lprologue.js/loadFile"))));
  private final AnalysisContext context = new AnalysisContext();
  private final LoadFileResolver resolver = new LoadFileResolver((state, request, node) -> loadFile, context);

  @TempDir
  Path dir;

  @Test
  void loadsTheNamedScriptOnceAndReturnsItsFileNode() throws Exception {
    File script = Files.writeString(dir.resolve("extra.js"), "function extra() { return 1; }\n").toFile();
    URL url = script.toURI().toURL();

    ResolveResult result = resolve(url.toString());

    assertEquals(NodeTypes.FILE, result.getType());
    assertEquals(script, result.getFile());
    // The script's root node is keyed by "L" followed by the URL's path part.
    assertNotNull(context.graph.get(NodeLookup.of(Kind.ROOT, "L" + url.getFile())));
    // A second resolve of the same URL on the same context gets the delegate's answer, so the
    // script is loaded only the first time.
    assertSame(loadFile, resolve(url.toString()));
  }

  @Test
  void otherArgumentsLeaveTheDelegateResult() throws Exception {
    String script = Files.writeString(dir.resolve("a.js"), "").toUri().toString();

    // Two candidate constants on the argument, no constant, a non-string, a URL to a missing file
    // and a bare relative name each fall back to the delegate.
    assertSame(loadFile, resolve(script, dir.resolve("b.js").toUri().toString()));
    assertSame(loadFile, resolve());
    assertSame(loadFile, resolve(42));
    assertSame(loadFile, resolve(dir.resolve("missing.js").toUri().toString()));
    assertSame(loadFile, resolve("a.js"));
    ResolveResult other = new ResolveResult(null, NodeTypes.FILE);
    // With no frame entered, the resolver still hands back whatever its own delegate returned.
    assertSame(other, new LoadFileResolver((state, request, node) -> other, context).resolve(new State(), new Request(), null));
  }

  private ResolveResult resolve(Object... constants) {
    State state = new State();
    Request request = new Request();
    Register argument = new Register();
    state.enter(request, new Frame(new Register(), argument));
    for (Object constant : constants) {
      context.getFacts().add(argument, new ConstantFact(constant));
    }
    return resolver.resolve(state, request, null);
  }
}
