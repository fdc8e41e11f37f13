/*
 * Tests NameGetter on a named function holding an arrow function assigned to a const, checking
 * lines inside each function and at file scope.
 */
package lorlerix.analysis.call.graph.ast.reachability;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NameGetterTest {

    @Test
    void findsTheInnermostFunctionOrFileScope(@TempDir Path dir) throws Exception {
        String file = Files.writeString(dir.resolve("a.js"), "function outer() {\n"
                + "  const inner = () => {\n"
                + "    return 1;\n"
                + "  };\n"
                + "  return inner();\n"
                + "}\n"
                + "outer();\n").toFile().getCanonicalPath();
        // The app folder goes in as a URI string, which NameGetter turns back into a File.
        String app = dir.toUri().toString();

        assertEquals("inner", name(new NameGetter("3", file, "LINE", app).find().get(0)));
        assertEquals("outer", name(new NameGetter("5", file, "LINE", app).find().get(0)));
        Element top = new NameGetter("7", file, "LINE", app).find().get(0);
        assertEquals(0, top.getStartLine());
        assertEquals(0, top.getEndLine());
    }

    private static String name(Element element) {
        return element.Name;
    }
}
