package unnamed;

import java.util.HashMap;
import java.util.Map;

/** The state shared by the steps of an archive analysis: the sha1 of each archive, by file name. */
public class AnalysisState2 {

    /**
     * Keyed by file name, so a later put for the same name replaces the earlier sha1.
     */
    final Map<String, String> archiveSha1s = new HashMap<>();
}
