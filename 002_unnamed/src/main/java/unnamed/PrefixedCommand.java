package unnamed;

public final class PrefixedCommand extends ShellCommand {

  public String prefix = null;

  public final String runWithArgs(final String input, final String output) {
    // The prefix becomes the whole command, so it must be set before this call; a null prefix is
    // formatted as the text "null".
    command = prefix;
    // Both paths are quoted so execute keeps each one as a single argument even when it contains
    // spaces.
    final String args = String.format("\"%s\" \"%s\"", input, output);
    return execute(args);
  }

}
