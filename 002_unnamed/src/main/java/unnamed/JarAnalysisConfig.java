package unnamed;

/**
 * Limits of the archive analysis: the time one entry may take, the time one vulnerability may
 * take over all its entries, and the depth of the class-dependency search.
 */
public class JarAnalysisConfig implements Analyzer {
  private static final int DEFAULT_MAX_DEPTH = 10;

  public int timeout;
  public int limit;
  public int maxDepth = DEFAULT_MAX_DEPTH;

  /**
   * Times are in milliseconds: timeoutMs limits one entry, longTimeoutMs one vulnerability over
   * all its entries.
   */
  public JarAnalysisConfig(final int timeoutMs, final int longTimeoutMs, final int shortTimeoutMs) {
    this.timeout = timeoutMs;
    this.limit = longTimeoutMs;
  }
}
