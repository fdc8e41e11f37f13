package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * This class provides the logic for detecting the current framework used in .Net project
 *
 * <p>We are using 'dotnet --list-sdks' to understand which version of .NetCore is installed on the system</p>
 *
 * <ul>
 *   <li>SDK versions starting with 2.1 map to .Net Core Framework 2.1</li>
 *   <li>SDK versions starting with 3 map to .Net Core Framework 3.0</li>
 * </ul>
 */
public final class DotnetFrameworkDetector {

  public static final FrameworkResolver DEFAULT_FRAMEWORK = FrameworkResolver.NETCOREAPP2_1;

  /** @return the .Net framework which will properly run the current .Net SDK version */
  public static FrameworkResolver detectFramework() {
    // The first line that matches decides the result, so the order in which the command prints
    // SDKs matters. Lines that match neither prefix, such as 2.2 or 5.0, are skipped.
    for (String version : listSdks()) {
      if (version.startsWith("2.1")) {
        return FrameworkResolver.NETCOREAPP2_1;
      }

      if (version.startsWith("3")) {
        return FrameworkResolver.NETCOREAPP3_0;
      }
    }

    /* At this point we could not resolve the SDK version - return a default */
    return DEFAULT_FRAMEWORK;
  }

  private static List<String> listSdks() {
    String cmd[] = { "dotnet", "--list-sdks" };

    ProcessBuilder pb = new ProcessBuilder(cmd);
    // Errors are merged into standard output, so an error line could be read as a version; it then
    // falls through to the default unless it starts with "2.1" or "3".
    pb.redirectErrorStream(true);

    try {
      Process shell = pb.start();
      // A process still running after 60 seconds is stopped, and the output it wrote is read.
      if (!shell.waitFor(60, TimeUnit.SECONDS)) {
        shell.destroyForcibly();
      }

      try (InputStreamReader output = new InputStreamReader(shell.getInputStream())) {
        return IOUtils.readLines(output);
      }

    } catch (InterruptedException | IOException e) {
      // Failure to start or read the command throws rather than falling back to the default
      // framework.
      throw new RuntimeException("Failed to resolve dotnet core framework, supported major versions: 2.1+ and 3.0+" + e.getMessage());
    }
  }
}
