package lorlerix.analysis.rhino.babel.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.FunctionNode;

class LinesMappingTest {

    @Test
    void mapsLinesAndMarksUnmappedOnes(@TempDir Path dir) throws Exception {
        // 2 offset lines, then three code lines; generated line 1 (file line 3) maps to 10
        // twice, the higher original line wins; generated line 2 has no original line.
        String code = "var a;\nvar b;\nfunction f() {\nreturn 1;\n}\n";
        File map = Files.writeString(dir.resolve("m.map"),
                "[{\"generatedLine\":1,\"originalLine\":10},{\"generatedLine\":1,\"originalLine\":4},"
                        + "{\"generatedLine\":2,\"originalLine\":null},{\"generatedLine\":3,\"originalLine\":12}]").toFile();
        AstRoot root = new org.mozilla.javascript.Parser(new CompilerEnvirons()).parse(code, "m.js", 1);

        LinesMapping mapping = new LinesMapping(root, map, 2, dir.toFile());

        // The third top-level child is the function declaration, after the two var statements.
        FunctionNode f = (FunctionNode) root.getFirstChild().getNext().getNext();
        assertEquals(10, f.getLineno());
        assertEquals(12, f.getEndLineno());
        // The first var lies in the offset lines and is given 0.
        assertEquals(0, root.getFirstChild().getLineno());
        assertEquals(Integer.MAX_VALUE, ((FunctionNode) f).getBody().getFirstChild().getLineno());
        assertEquals(12, mapping.getOriginalLineNumber(5));
        // Null-mapped lines and offset lines both give -1 from the lookup, unlike the MAX_VALUE
        // and 0 set on nodes.
        assertEquals(-1, mapping.getOriginalLineNumber(4));
        assertEquals(-1, mapping.getOriginalLineNumber(2));
    }
}
