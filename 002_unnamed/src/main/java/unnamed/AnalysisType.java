package unnamed;

/** How deep an analysis goes: a rough one stops at reachable files or classes, a deep one finds call paths. */
public enum AnalysisType {
  RoughAnalysis(1),
  DeepAnalysis(2);

  /**
   * Deep (2) is above rough (1), so comparing levels orders depth.
   */
  public final int level;

  AnalysisType(final int level) {
    this.level = level;
  }
}
