/*
 * Helpers that create a folder with its parents and tell whether the JVM runs on Windows.
 */
package unnamed;

public final class OsUtils {

  private OsUtils() {
  }

  public static void ensureDirectory(final String directory) {
    new java.io.File(directory).mkdirs();
  }

  public static boolean isWindows() {
    return System.getProperty("os.name").toLowerCase().startsWith("windows");
  }
}
