package unnamed;

public final class OsUtils {

  private OsUtils() {
  }

  public static boolean isWindows() {
    return System.getProperty("os.name").toLowerCase().startsWith("windows");
  }
}
