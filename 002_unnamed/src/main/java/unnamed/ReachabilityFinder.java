/*
 * Parses every DOT file of a folder into a class dependency graph, then runs a breadth-first
 * search from each class of one archive, bounded in depth and in total nodes. A start that reaches
 * a target class becomes an entry: its shortest depth goes into entriesByDepth, and it is filed
 * under the target's sha1 in sha1Paths. The caller's maps and the graph fields keep growing across
 * calls.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lorlerix.analysis.utils.Utils;

/**
 * Finds the entry classes of an archive that reach vulnerable classes, over the class
 * dependencies that "jdeps -verbose:class -filter:none -dotoutput" wrote as one DOT file per archive.
 */
public class ReachabilityFinder {

    /**
     * Group 2 stops at the first space, so in "a.B" -> "c.D (lib.jar)" the edge runs from a.B to
     * c.D.
     */
    private static final Pattern EDGE = Pattern.compile("\"([^\"]+)\"\\s*->\\s*\"([^\" ]+)[^\"]*\"");

    private final Map<String, Set<String>> sha1Paths;
    private final Map<String, Integer> entriesByDepth;
    private final int maxDepth;
    private final int maxNodes;
    private final Map<String, Set<String>> classGraph = new HashMap<>();
    private final Map<String, String> classToSha1 = new HashMap<>();

    /** sha1Paths gets, per sha1, the entries reaching its classes; entriesByDepth the depth of each entry. */
    public ReachabilityFinder(Map<String, Set<String>> sha1Paths, Map<String, Integer> entriesByDepth, int maxDepth, int maxNodes) {
        this.sha1Paths = sha1Paths;
        this.entriesByDepth = entriesByDepth;
        this.maxDepth = maxDepth;
        this.maxNodes = maxNodes;
    }

    /** The classes of the archive named archiveBaseName that reach a target class within maxDepth steps. */
    public Set<String> findReachable(String archiveBaseName, Set<String> targetClasses, String dotFolder, AnalysisState2 state,
                                     Utils utils, ClassNameFilter store) throws IOException {
        Set<String> archiveClasses = new HashSet<>();
        // summary.dot is skipped, and a folder that cannot be listed gives null, which is treated
        // below as no files.
        File[] dots = new File(dotFolder).listFiles((dir, name) -> name.endsWith(".dot") && !name.equals("summary.dot"));
        for (File dot : dots == null ? new File[0] : dots) {
            String archive = dot.getName().substring(0, dot.getName().length() - ".dot".length());
            Matcher edge = EDGE.matcher(new String(Files.readAllBytes(dot.toPath())));
            while (edge.find()) {
                classGraph.computeIfAbsent(edge.group(1), key -> new HashSet<>()).add(edge.group(2));
                if (state.archiveSha1s.containsKey(archive)) {
                    classToSha1.put(edge.group(1), state.archiveSha1s.get(archive));
                }
                if (archive.split("\\.")[0].equals(archiveBaseName)) {
                    archiveClasses.add(edge.group(1));
                }
            }
        }
        Set<String> entries = new HashSet<>();
        // The count of polls is shared by all starts together, so maxNodes caps the whole call,
        // and later starts may get no search at all.
        int visited = 0;
        for (String entry : archiveClasses) {
            Map<String, Integer> depths = new HashMap<>(Collections.singletonMap(entry, 0));
            Deque<String> queue = new ArrayDeque<>(Collections.singleton(entry));
            while (!queue.isEmpty() && visited++ < maxNodes) {
                String current = queue.poll();
                if (targetClasses.contains(current)) {
                    entries.add(entry);
                    entriesByDepth.merge(entry, depths.get(current), Math::min);
                    // A target with no known sha1 is filed under the key "null".
                    sha1Paths.computeIfAbsent(String.valueOf(classToSha1.get(current)), key -> new HashSet<>()).add(entry);
                }
                // Classes at maxDepth are still checked as targets but not expanded. With maxDepth
                // 2, a target two edges away is found, while one three edges away is not.
                if (depths.get(current) < maxDepth) {
                    for (String next : classGraph.getOrDefault(current, Collections.emptySet())) {
                        // putIfAbsent returns null only on the first visit, so each class is
                        // queued at most once per start, at its shortest depth.
                        if (depths.putIfAbsent(next, depths.get(current) + 1) == null) {
                            queue.add(next);
                        }
                    }
                }
            }
        }
        return entries;
    }

    public Map<String, Set<String>> getClassGraph() {
        return classGraph;
    }

    public Map<String, String> getClassToSha1() {
        return classToSha1;
    }
}
