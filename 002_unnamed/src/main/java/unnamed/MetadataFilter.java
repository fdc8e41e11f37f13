package unnamed;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/** Collects the metadata of the project's modules: one key per module file, its sha1s bound later. */
public class MetadataFilter {

    /**
     * Keys come from file names only, so modules whose paths share a file name collapse into one
     * key, each starting with an empty sha1 set.
     */
    public Map<DependencyKey, Set<String>> collect(String agentLog, AnalysisRequest request, Map<Path, String> project2Dlls) {
        Map<DependencyKey, Set<String>> metadata = new HashMap<>();
        project2Dlls.keySet().forEach(path -> metadata.put(new DependencyKey(path.getFileName().toString()), new HashSet<>()));
        LoggerQueueSingleton.getInstance().log("metadata of " + metadata.size() + " modules, log " + agentLog);
        return metadata;
    }
}
