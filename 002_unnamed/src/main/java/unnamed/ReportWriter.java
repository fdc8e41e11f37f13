/*
 * Builds a JSON report from the application name, the analysis path, the paths found per
 * vulnerability keyed by getVulnerability(), and the unresolved reachable paths. It writes the
 * report as report.json in the temp directory, then reports the step to the progress listener.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;

/** Writes the state of an archive analysis: the entries and paths found per vulnerability. */
public class ReportWriter {

    public void write(AgentContext progressListener, boolean keepDots, String analysisPath,
                      Map<AnalysisLibVulnerability, Map<String, Set<Set<String>>>> vulnerabilityEntries, ExporterFactory pathResolver,
                      String applicationName, Set<File> archiveFiles, int threadCount, Path tempDirectory,
                      Map<String, Set<Set<String>>> reachablePaths, EntryClassMapper entryClassMapper, AnalysisMetadata metadata) {
        // LinkedHashMap keeps insertion order, so the JSON fields appear in the order they are
        // put.
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("application", applicationName);
        report.put("analysisPath", analysisPath);
        Map<String, Map<String, Set<Set<String>>>> entries = new LinkedHashMap<>();
        // Vulnerabilities with equal getVulnerability() values share one key, and the later one's
        // paths replace the earlier one's.
        vulnerabilityEntries.forEach((vulnerability, paths) -> entries.put(vulnerability.getVulnerability(), paths));
        report.put("vulnerabilityEntries", entries);
        report.put("unresolvedPaths", reachablePaths);
        try {
            FileUtils.writeStringToFile(tempDirectory.resolve("report.json").toFile(), new Gson().toJson(report), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A write failure is rethrown unchecked, so reportStep is not reached.
            throw new IllegalStateException("Cannot write the report into " + tempDirectory, e);
        }
        progressListener.reportStep(keepDots, threadCount);
    }
}
