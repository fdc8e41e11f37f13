package unnamed;

/** A caller's request for a dependency analysis, handed on to the metadata collection. */
public class AnalysisRequest {
}
