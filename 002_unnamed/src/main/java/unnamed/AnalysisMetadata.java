/*
 * Times steps by text label: a start records the clock under the label, and the matching end logs
 * the elapsed milliseconds. Per-CVE labels carry a rough or precise prefix, so the two timings of
 * one CVE do not collide. Trace counters accumulate per label. The helpers are synchronized on the
 * instance, so several threads can share one object.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.via.api.vulnerability.mapping.CVE;

/** Times the steps of an archive analysis, per run and per vulnerability, and counts traces; each is logged. */
public class AnalysisMetadata {

    private final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    private final Map<String, Long> starts = new HashMap<>();
    private final Map<String, Integer> traces = new HashMap<>();

    public void startRoughAnalysis() {
        start("rough analysis");
    }

    public void endRoughAnalysis() {
        end("rough analysis");
    }

    public void startPreciseAnalysis() {
        start("precise analysis");
    }

    public void endPreciseAnalysis() {
        end("precise analysis");
    }

    public void startRoughPreprocess() {
        start("rough preprocess");
    }

    public void endRoughPreprocess() {
        end("rough preprocess");
    }

    public void startCveRough(CVE cve) {
        start("rough " + cve);
    }

    public void endCveRough(CVE cve) {
        end("rough " + cve);
    }

    public void startCvePrecise(CVE cve) {
        start("precise " + cve);
    }

    public void endCvePrecise(CVE cve) {
        end("precise " + cve);
    }

    public void incrementRoughTraces(CVE cve) {
        count("rough traces " + cve);
    }

    public void incrementPreciseTraces(CVE cve) {
        count("precise traces " + cve);
    }

    private synchronized void start(String step) {
        starts.put(step, System.currentTimeMillis());
    }

    private synchronized void end(String step) {
        // The start time is removed, so a label can be timed again. An end without a start logs
        // "?", and a second start before the end overwrites the first time.
        Long start = starts.remove(step);
        logger.log("metadata: " + step + " took " + (start == null ? "?" : System.currentTimeMillis() - start) + " ms");
    }

    private synchronized void count(String counter) {
        // merge returns the updated count, so the first call logs 1 and the second logs 2. Counts
        // are never reset.
        logger.log("metadata: " + counter + " = " + traces.merge(counter, 1, Integer::sum));
    }
}
