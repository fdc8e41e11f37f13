package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.jgrapht.Graph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.EdgeReversedGraph;
import org.jgrapht.io.DOTImporter;
import org.jgrapht.io.ImportException;
import org.jgrapht.traverse.BreadthFirstIterator;

/** Finds the application files whose require() chains reach the vulnerable files. */
public final class PathRelativizer {

    /** The path of file relative to base (or to base's folder when base is a file), with '/'. */
    public static String relativize(File base, File file) {
        Path baseDir = base.toPath().toAbsolutePath().normalize();
        // When base is a file, paths are relative to its folder: base /a/app.js and file
        // /a/lib/x.js give lib/x.js.
        if (base.isFile()) {
            baseDir = baseDir.getParent();
        }
        // Separators become '/', so results match across platforms.
        return baseDir.relativize(file.toPath().toAbsolutePath().normalize()).toString().replace(File.separatorChar, '/');
    }

    /** Forgets the requirers recorded for an earlier vulnerability. */
    public static void reset() {
        // Clears a shared static map; call it between vulnerabilities so requirers do not carry
        // over.
        ResolutionRules.getRuleMap().clear();
    }

    /**
     * The files, from the application's main file on, whose requires reach one of the vulnerable
     * files, following only the application and the given modules.
     */
    public Set<File> resolveModules(String appPath, Set<File> vulnerableFiles, Set<SourceModule> modules, AnalysisConfig config)
            throws IOException, ExecutionException, ImportException {
        File app = new File(appPath);
        // A folder stands for its package's main file; a file is used as the main itself.
        File main = app.isDirectory() ? ModuleIndex.getMainFile(app, appPath) : app;
        if (main == null) {
            throw new IOException("Failed to get main file of module " + appPath);
        }
        Set<SourceModule> followed = new HashSet<>(modules);
        // The application's own package is always followed, alongside the given modules.
        ModuleIndex.findModule(main.getPath()).ifPresent(followed::add);
        String dot = new DependencyGraphBuilder().buildDependencyGraph(main.getCanonicalPath(), followed, Collections.emptySet());

        Graph<String, DefaultEdge> graph = new DefaultDirectedGraph<>(DefaultEdge.class);
        // Vertex ids are the DOT node ids, used as file paths.
        new DOTImporter<String, DefaultEdge>((id, attributes) -> id, (from, to, label, attributes) -> new DefaultEdge())
                .importGraph(graph, new StringReader(dot));
        Set<File> reachingFiles = new HashSet<>();
        for (File vulnerableFile : vulnerableFiles) {
            // Canonical paths must match how the graph names files; a vulnerable file that is not
            // a vertex is skipped.
            String vertex = vulnerableFile.getCanonicalPath();
            if (graph.containsVertex(vertex)) {
                // Walking reversed edges from the vulnerable file gives every file that requires
                // it, directly or not, itself included.
                new BreadthFirstIterator<>(new EdgeReversedGraph<>(graph), vertex)
                        .forEachRemaining(path -> reachingFiles.add(new File(path)));
            }
        }
        return reachingFiles;
    }
}
