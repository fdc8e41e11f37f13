/*
 * Tests running an external command in a given folder with stdout and stderr merged into one
 * string. It also checks that forcing a jar path makes ExtractionHelper extract and puts the
 * JavaScript parser script inside the extraction folder.
 */
package lorlerix.analysis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandLineProcessTest {

    @Test
    void runsInTheGivenDirectoryWithMergedOutput(@TempDir Path dir) {
        // The shell prints the working folder, writes oops to stderr, then exits with 3.
        CommandLineProcess process = new CommandLineProcess(dir.toString(),
                new String[] {"sh", "-c", "pwd; echo oops >&2; exit 3"});

        // execute returns the process's exit code.
        assertEquals(3, process.execute());
        // The folder is followed directly by oops, so line breaks between output lines are not
        // kept.
        assertEquals(dir.toString() + "oops", process.getProcessOutput());
    }

    @Test
    void aForcedJarPathTurnsExtractionOn(@TempDir Path dir) throws Exception {
        // ExtractionHelper is a shared singleton, so the finally block clears the forced path for
        // later tests.
        ExtractionHelper helper = ExtractionHelper.INSTANCE;
        Path jar = Files.createFile(dir.resolve("tool.jar"));
        try {
            helper.setForcedJarPath(jar);
            helper.setExtractionFolder(dir);
            assertTrue(helper.shouldExtract());
            // The running jar path is the canonical form of the forced one.
            assertEquals(jar.toFile().getCanonicalFile(), helper.getRunningJarPath());
            // The parser script is expected at NodeJsJavaScriptAST/javaScriptParser.js under the
            // extraction folder.
            assertEquals(dir.resolve("NodeJsJavaScriptAST/javaScriptParser.js").toFile().getCanonicalPath(),
                    lorlerix.analysis.rhino.babel.parser.Parser.getJSParserPath());
        } finally {
            helper.setForcedJarPath(null);
        }
    }
}
