package unnamed;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Flags the threads whose call graph has call sites with missing targets, and keeps those nodes. */
public final class ThreadFlags {

    /**
     * ConcurrentHashMap rejects nulls, so a null thread name throws here and in setFlag.
     */
    public static final Map<String, Boolean> flags = new ConcurrentHashMap<>();
    public static final Map<String, CallGraph> callGraphsByThread = new ConcurrentHashMap<>();
    public static final Map<String, Collection<CallGraphNode>> flaggedGraphs = new ConcurrentHashMap<>();

    private ThreadFlags() {
    }

    public static void setFlag(String thread, boolean flagged) {
        flags.put(thread, flagged);
    }

    public static boolean isFlagged(String thread) {
        // A thread never flagged counts as not flagged.
        return flags.getOrDefault(thread, false);
    }
}
