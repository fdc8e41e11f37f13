package org.lorlerix.analysis.ar.nodes;

/** The AR of a source file: the root scope, without a parent. */
public class ARFile extends ARType {

    private final String filepath;

    public ARFile(String filepath) {
        // The path doubles as the name; a null parent makes this a root scope.
        super(filepath, null);
        this.filepath = filepath;
    }

    @Override
    public String getFilepath() {
        return filepath;
    }

    @Override
    public ARFile getARFile() {
        // Ends the parent walk of getARFile.
        return this;
    }
}
