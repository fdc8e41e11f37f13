package unnamed;

import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/** The precise analysis of one vulnerability: whether an entry resolved it, whether one failed, and the traces. */
public class CveAnalysisResult {

    final boolean resolved;
    final boolean failed;
    final GlobalVulnerabilityAnalysisResult result;

    public CveAnalysisResult(boolean resolved, boolean failed, GlobalVulnerabilityAnalysisResult result) {
        this.resolved = resolved;
        this.failed = failed;
        this.result = result;
    }
}
