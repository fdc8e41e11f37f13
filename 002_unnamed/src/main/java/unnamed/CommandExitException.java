/*
 * Unchecked exception that ShellCommand.execute throws when a process exits with a nonzero code.
 */
package unnamed;

public final class CommandExitException extends RuntimeException {

  private final String command;
  public final int exitCode;
  public final String output;

  @SuppressWarnings("WeakerAccess")
  public CommandExitException(final String command, final int exitCode, final String output) {
    this.command = command;
    this.exitCode = exitCode;
    this.output = output;
  }

  @Override
  public final String getMessage() {
    // The message leaves out the output, so callers read the public output field, which
    // ShellCommand fills with standard error.
    return String.format("Command %s exited with code %d", command, exitCode);
  }
}
