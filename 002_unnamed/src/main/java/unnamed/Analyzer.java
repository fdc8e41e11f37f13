package unnamed;

/** The settings of the analyzer that AnalysisConfig keeps for its language. */
public interface Analyzer {
}
