/*
 * Immutable record of where a finding lies: the analysed root folder, the file as an absolute path
 * string, the element names and a line range.
 */
package lorlerix.analysis.vulnerabilities.path.finder;

import java.io.File;
import java.util.Set;

/** A place in a source file: the named elements between two original lines. */
public class LineNumberElement {
    private final File rootDir;
    private final String fileName;
    private final Set<String> elements;
    private final int startLine;
    private final int endLine;

    public LineNumberElement(File rootDir, File file, Set<String> elements, int startLine, int endLine) {
        this.rootDir = rootDir;
        // getAbsolutePath resolves a relative file against the working folder at construction, so
        // the stored name does not change later.
        this.fileName = file.getAbsolutePath();
        // The set is kept as given, not copied, so the caller's later changes to it are seen here.
        this.elements = elements;
        this.startLine = startLine;
        this.endLine = endLine;
    }

    public File getRootDir() {
        return rootDir;
    }

    public String getFileName() {
        return fileName;
    }

    public int getStartLine() {
        return startLine;
    }

    public int getEndLine() {
        return endLine;
    }
}
