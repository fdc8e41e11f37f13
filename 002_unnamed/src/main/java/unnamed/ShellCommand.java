/*
 * Runs an external process: execute joins command and raw arguments, splits the line into
 * arguments while keeping double-quoted groups together, runs it in directory and returns standard
 * output. A nonzero exit raises CommandExitException with standard error, and other failures
 * become RuntimeException.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.exec.MessageLoggers;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

public abstract class ShellCommand {

  /**
   * Package-private so subclasses such as PrefixedCommand can set it just before calling execute.
   */
  String command;

  /**
   * Process working directory, which is the system temp directory unless the two-argument
   * constructor sets another.
   */
  public File directory = FileUtils.getTempDirectory();

  protected ShellCommand(final String commandAndArgs) {
    command = commandAndArgs;
  }

  protected ShellCommand(final String command, final File directory) {
    this.command = command;
    this.directory = directory;
  }

  protected ShellCommand() {
    command = null;
  }

  /**
   * Run the command with the given raw arguments, keeping quoted arguments together.
   *
   * @return the standard output of the command
   */
  protected final String execute(final String rawArgs) {
    final String commandLine = String.format("%s %s", command, rawArgs);

    List<String> args = new ArrayList<>();
    String remainingArgs = commandLine.trim();

    // at this point, we know that we can iterate through space-delimited tokens
    // to create our string list.
    // but what about quoted arguments ? we need to extract them before doing
    // this space-delimiting.
    while (!remainingArgs.isEmpty()) {
      if (remainingArgs.startsWith("\"")) {
        if (OsUtils.isWindows()) {
          // Windows keeps the quotes: for "a b" "c" the tail's quote is at 3, so index is 5, and
          // the token is "a b" with both quotes.
          final int index = remainingArgs.substring(1).indexOf("\"") + 2;
          args.add(remainingArgs.substring(0, index));
          remainingArgs = remainingArgs.substring(index);
        } else {
          // Elsewhere the quotes are dropped: the same text gives index 4 and token a b, and
          // parsing resumes after the closing quote.
          final int index = remainingArgs.substring(1).indexOf("\"") + 1;
          args.add(remainingArgs.substring(1, index));
          remainingArgs = remainingArgs.substring(index + 1);
        }
      } else {
        if (remainingArgs.contains("\"")) {
          final int index = remainingArgs.indexOf("\"");
          // Text before the next quote is split on spaces; "tool " yields only tool, since split
          // drops trailing empty strings.
          args.addAll(Arrays.asList(remainingArgs.substring(0, index).split(" ")));
          remainingArgs = remainingArgs.substring(index);
        } else {
          args.addAll(Arrays.asList(remainingArgs.split(" ")));
          remainingArgs = "";
        }
      }

      remainingArgs = remainingArgs.trim();
    }

    try (final ByteArrayOutputStream errorStream = new ByteArrayOutputStream()) {
      final ProcessResult processResult =
          new ProcessExecutor()
              .directory(directory)
              .command(args)
              .readOutput(true)
              .setMessageLogger(MessageLoggers.NOP)
              .redirectError(errorStream)
              .execute();
      final String output = processResult.outputUTF8();
      final String errorOutput = errorStream.toString("UTF-8");

      final int exitCode = processResult.getExitValue();

      if (exitCode != 0) {
        final String commandText = args.toString();
        throw new CommandExitException(commandText, exitCode, errorOutput);
      }

      return output;
    } catch (CommandExitException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(
          String.format("Executor failed for command %s, message %s", commandLine, e.getMessage()), e);
    }
  }
}
