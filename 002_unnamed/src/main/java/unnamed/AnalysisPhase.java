package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** The entry points found in one archive, known by the end of its path, and the sha1s it reaches. */
public class AnalysisPhase {

    private final String suffix;
    private final Set<String> sha1s = new HashSet<>();

    public AnalysisPhase(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }

    /**
     * The live set is returned, not a copy; a sha1 added twice is held once.
     */
    public Collection<String> getSha1s() {
        return sha1s;
    }

    public void addSha1(String sha1) {
        sha1s.add(sha1);
    }
}
