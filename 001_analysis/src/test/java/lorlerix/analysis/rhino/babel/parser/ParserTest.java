/*
 * Tests Parser.build end to end on files on disk. Line numbers and the source name of the
 * transpiled tree must point back at the original file, and the temporary map file must not
 * remain. Syntax errors must be recorded by thread and file name.
 */
package lorlerix.analysis.rhino.babel.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.FunctionNode;

class ParserTest {

    /**
     * JUnit gives each test method a fresh folder, so the two tests' files do not mix.
     */
    @TempDir
    Path dir;

    @Test
    void buildMapsTranspiledLinesBackToTheOriginalFile() throws Exception {
        File file = write("a.js", "const twice = (x) => x * 2;\n"
                + "class Foo {\n"
                + "  run(v) {\n"
                + "    return twice(v);\n"
                + "  }\n"
                + "}\n"
                + "module.exports = Foo;\n");

        // The transpiled file sits beside the source under a _transpiled name, and the test folder
        // serves as the app root.
        AstRoot root = Parser.build(file, new File(dir.toFile(), "a_transpiled.js"), dir.toFile());

        List<String> seen = new ArrayList<>();
        // Records name@line for named functions and for the call to twice, so a failed assertion
        // prints everything seen.
        root.visit(node -> {
            // Functions without a name node are skipped.
            if (node instanceof FunctionNode && ((FunctionNode) node).getFunctionName() != null) {
                seen.add(((FunctionNode) node).getFunctionName().getIdentifier() + "@" + node.getLineno());
            }
            if (node instanceof FunctionCall && node.toSource().startsWith("twice(")) {
                seen.add("call@" + node.getLineno());
            }
            return true;
        });
        // After transpiling, the arrow function must still carry the name twice and the line of
        // its const, 1.
        assertTrue(seen.contains("twice@1"), seen.toString());
        assertTrue(seen.contains("run@3"), seen.toString());
        assertTrue(seen.contains("call@4"), seen.toString());
        // The source name is the original file, not the transpiled one.
        assertTrue(root.getSourceName().endsWith("a.js"));
        // No map file may be left beside the source after build.
        assertTrue(!new File(dir.toFile(), "a_transpiled.map").exists());
    }

    @Test
    void syntaxErrorsAreCollectedPerThreadAndFile() throws Exception {
        // The regex with the d flag must yield exactly one reported error.
        File file = write("bad.js", "var r = /a/d;\n");

        Parser.build(file, new File(dir.toFile(), "bad_transpiled.js"), dir.toFile());

        // Errors are keyed first by the current thread's name, then by the file's base name, bad,
        // with one entry per error.
        assertEquals(1, Parser.errors.get(Thread.currentThread().getName()).get("bad").size());
    }

    private File write(String name, String code) throws Exception {
        return Files.writeString(dir.resolve(name), code).toFile();
    }
}
