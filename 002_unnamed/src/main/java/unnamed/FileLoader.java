package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.ExecutionException;

import lorlerix.analysis.rhino.babel.parser.Parser;

/** Loads a script into the analysis graph. */
public final class FileLoader {

    private FileLoader() {
    }

    /** Parses the script at the file: URL and adds it under the root as "L" + its file. */
    public static void load(AnalysisContext.Graph graph, FileNode root, URL url) throws IOException {
        try {
            // A URL that is not a file: URL makes File throw IllegalArgumentException, reported as
            // IOException below.
            File file = new File(url.toURI());
            // For file:/a/b.js the key is "L/a/b.js".
            FileNode node = graph.addNode(NodeLookup.of(root.getReference(), "L" + url.getFile()));
            node.tree = Parser.build(file, Parser.transpiledFileOf(file), file.getParentFile());
            node.file = file;
        } catch (URISyntaxException | IllegalArgumentException | ExecutionException e) {
            throw new IOException("Cannot load " + url, e);
        }
    }
}
