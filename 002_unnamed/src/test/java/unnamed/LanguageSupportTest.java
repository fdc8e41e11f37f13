/*
 * Checks AbstractLanguageSupport.create and the C, Python and .NET language supports behind it.
 * Each support loads a source file or assembly into ARFile trees of types, methods and calls, and
 * resolves calls and superclasses. It builds type mappings through the transformer and
 * addMethodMapping, and restrictToReachable narrows a state. The C test also checks that loaded
 * files stay cached until clearCache is called. The .NET test first compiles C# with mcs and loads
 * the resulting DLL.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

class LanguageSupportTest {

  @TempDir
  Path dir;

  @Test
  void createPicksTheSupportOfTheLanguage() {
    // create returns the support that matches the ToolType, and the filter passed in is the same
    // object that getFilter later returns.
    assertInstanceOf(CLanguageSupport.class, AbstractLanguageSupport.create(ToolType.C, "", null, null, null));
    assertInstanceOf(PythonLanguageSupport.class, AbstractLanguageSupport.create(ToolType.Python, "app", null, null, null));
    assertInstanceOf(DotNetLanguageSupport.class, AbstractLanguageSupport.create(ToolType.DotNet, "", new AcceptAllFilter(), null, null));
    ResolverContext filter = new AcceptAllFilter();
    assertSame(filter, AbstractLanguageSupport.create(ToolType.Python, "app", filter, null, null).getFilter());
  }

  @Test
  void cSupportLoadsFunctionsCallsAndTypesUntilTheCacheIsCleared() throws Exception {
    // The file has a struct, a static function and main, with a skip() call inside a comment, then
    // a function that returns the struct.
    Path source = Files.writeString(dir.resolve("main.c"), "struct point { int x; int y; };\n"
        + "static int twice(int a) { return a * 2; }\n"
        + "int main(void) { /* skip() */ return twice(2); }\n"
        + "struct point origin(void) { struct point p = {0, 0}; return p; }\n");
    AbstractLanguageSupport c = AbstractLanguageSupport.create(ToolType.C, "", null, null, null);

    ARFile file = c.loadFile(source.toString());

    // Subtypes keep source order, and the struct counts as a type beside the functions.
    assertEquals(Arrays.asList("point", "twice", "main", "origin"), names(file.getDirectSubtypes()));
    ARMethod main = (ARMethod) file.getDirectSubtypes().get(2);
    // The call to skip() inside the comment gives no invocation, so twice is main's first child.
    assertEquals("twice", ((MethodInvocation) main.getChildren().get(0)).getName());
    // Resolving main's call to twice finds exactly one target.
    assertEquals(1, c.resolveCall(main, (MethodInvocation) main.getChildren().get(0), Collections.emptyList()).size());
    assertTrue(c.getType(source.toString(), "point").containsVariableDeclaration("y"));

    // After the file is rewritten, loadFile still returns the cached tree of four subtypes. Only
    // clearCache makes it read the new content.
    Files.writeString(source, "int other(void) { return 0; }\n");
    assertEquals(4, c.loadFile(source.toString()).getDirectSubtypes().size());
    c.clearCache();
    assertEquals(Collections.singletonList("other"), names(c.loadFile(source.toString()).getDirectSubtypes()));
  }

  @Test
  void pythonSupportMapsNamesAndRestrictsToReachableMappings() throws Exception {
    // Service extends Base, Other stands alone, and a module-level variable service holds a new
    // Service.
    Path source = Files.writeString(dir.resolve("app.py"), "class Base:\n    pass\n"
        + "class Service(Base):\n    def run(self):\n        return 1\n"
        + "class Other:\n    pass\n"
        + "service = Service()\n");
    AbstractLanguageSupport python = AbstractLanguageSupport.create(ToolType.Python, "app", null, null, null);
    ARFile file = python.loadFile(source.toString());
    ARClass service = (ARClass) python.getType(source.toString(), "Service");
    ARMethod run = (ARMethod) service.getDirectSubtypes("run").iterator().next();
    // Processed superclasses hold the resolved base type, given here by its plain name.
    assertEquals(Collections.singletonList("Base"), names(service.getProcessedSuperclasses()));

    @SuppressWarnings("unchecked")
    TypeAnalysisState state = (TypeAnalysisState) python.createTransformer(file).apply(python.createEmptyState());
    assertEquals(Collections.<ARType>singleton(service), state.getMapping(file, "service"));

    // After addMethodMapping, the "return" name of run is expected to map to Service, the class
    // that declares run.
    python.addMethodMapping(state, run);
    assertEquals(Collections.<ARType>singleton(service), state.getMapping(run, "return"));

    ARType other = python.getType(source.toString(), "Other");
    state.addMapping(other, "unrelated", Collections.singleton(other));
    // restrictToReachable returns a separate state. The mapping on Other, which run can't reach,
    // is dropped there but stays in the original state.
    TypeAnalysisState restricted = (TypeAnalysisState) python.restrictToReachable(run, state);
    assertEquals(Collections.<ARType>singleton(service), restricted.getMapping(run, "return"));
    assertTrue(restricted.getMapping(other, "unrelated").isEmpty());
    assertEquals(Collections.singleton(other), state.getMapping(other, "unrelated"));
  }

  @Test
  void dotNetSupportLoadsMapsAndRestrictsTheNamespacedTypesOfAnAssembly() throws Exception {
    // Invoice extends Document and implements ITotal, and it nests Line. Total calls new
    // Line().Sum() and the static Tax.Rate().
    Path source = Files.writeString(dir.resolve("Billing.cs"), "namespace Shop.Billing {\n"
        + "  public interface ITotal { int Total(); }\n"
        + "  public class Document { public string Name { get; set; } }\n"
        + "  public class Invoice : Document, ITotal {\n"
        + "    public class Line { public int Sum() { return 2; } }\n"
        + "    public int Total() { return new Line().Sum() + Tax.Rate(); }\n"
        + "  }\n"
        + "  public static class Tax { public static int Rate() { return 1; } }\n"
        + "}\n");
    Path dll = dir.resolve("Billing.dll");
    assertEquals(0, new ProcessBuilder("mcs", "-target:library", "-out:" + dll, source.toString()).inheritIO().start().waitFor());
    // The support is built for the Shop.Billing namespace, and types are then looked up by short
    // name inside the DLL.
    DotNetLanguageSupport dotNet = new DotNetLanguageSupport("Shop.Billing", new AcceptAllFilter());
    ARFile assembly = dotNet.loadFile(dll.toString());

    ARClass invoice = (ARClass) dotNet.getType(dll.toString(), "Invoice");
    // Superclass names are fully qualified, with the base class listed before the interface.
    assertEquals(Arrays.asList("Shop.Billing.Document", "Shop.Billing.ITotal"), names(invoice.getProcessedSuperclasses()));
    // The property Name appears as its accessor methods get_Name and set_Name.
    assertTrue(names(dotNet.getType(dll.toString(), "Document").getDirectSubtypes()).containsAll(Arrays.asList("get_Name", "set_Name")));
    // Nested types are named with a slash, and their subtypes include the constructor .ctor.
    assertEquals(Arrays.asList(".ctor", "Sum"), names(dotNet.getType(dll.toString(), "Invoice/Line").getDirectSubtypes()));
    ARMethod total = (ARMethod) invoice.getDirectSubtypes("Total").iterator().next();
    List<String> calls = total.getChildren().stream().map(call -> ((MethodInvocation) call).getName()).collect(Collectors.toList());
    // Calls keep IL order: the Line constructor, then Sum, then Rate.
    assertEquals(Arrays.asList(".ctor", "Sum", "Rate"), calls);
    MethodInvocation sum = (MethodInvocation) total.getChildren().get(1);
    // The call to Sum resolves to exactly one target.
    assertEquals(1, dotNet.resolveCall(total, sum, Collections.emptyList()).size());

    @SuppressWarnings("unchecked")
    TypeAnalysisState state = (TypeAnalysisState) dotNet.createTransformer(assembly).apply(dotNet.createEmptyState());
    dotNet.addMethodMapping(state, total);
    assertEquals(Collections.<ARType>singleton(invoice), state.getMapping(total, "return"));
    ARType document = dotNet.getType(dll.toString(), "Document");
    ARType tax = dotNet.getType(dll.toString(), "Tax");
    state.addMapping(document, "base", Collections.singleton(document));
    state.addMapping(tax, "unrelated", Collections.singleton(tax));
    // Document is Invoice's base, so its mapping survives the restriction to what total can reach,
    // while the mapping on the unrelated Tax is dropped.
    TypeAnalysisState restricted = (TypeAnalysisState) dotNet.restrictToReachable(total, state);
    assertEquals(Collections.singleton(document), restricted.getMapping(document, "base"));
    assertTrue(restricted.getMapping(tax, "unrelated").isEmpty());
  }

  private static List<String> names(List<? extends ARType> types) {
    return types.stream().map(ARType::getName).collect(Collectors.toList());
  }
}
