/*
 * Tests PrefixedCommand, which runs its prefix followed by the given arguments as a process. It
 * returns standard output on success and throws CommandExitException on a non-zero exit. The
 * scripts run through sh so that the tests can observe argument boundaries and exit codes.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShellCommandTest {

  @Test
  void quotedArgumentsWithSpacesReachTheProgramWhole(@TempDir Path dir) throws Exception {
    // printf brackets each argument separately, so an argument split at its space would show up as
    // two bracketed parts.
    Path script = Files.writeString(dir.resolve("args.sh"), "printf '[%s]' \"$@\"\n");
    PrefixedCommand command = new PrefixedCommand();
    command.prefix = "sh " + script;

    assertEquals("[in put.txt][out dir/x]", command.runWithArgs("in put.txt", "out dir/x"));
  }

  @Test
  void aNonZeroExitThrowsWithTheErrorOutput(@TempDir Path dir) throws Exception {
    // Writes its message to stderr and exits with 4; the exception must carry both the code and
    // that stderr text.
    Path script = Files.writeString(dir.resolve("fail.sh"), "echo \"no such $1\" >&2; exit 4\n");
    PrefixedCommand command = new PrefixedCommand();
    command.prefix = "sh " + script;

    CommandExitException e = assertThrows(CommandExitException.class, () -> command.runWithArgs("a", "b"));
    assertEquals(4, e.exitCode);
    assertEquals("no such a\n", e.output);
  }
}
