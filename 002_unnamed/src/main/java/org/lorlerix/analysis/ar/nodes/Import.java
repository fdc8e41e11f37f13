package org.lorlerix.analysis.ar.nodes;

/** The import of a file, known by its path. */
public class Import extends ARInvocation {

    private final String importedFilepath;

    public Import(ARType parent, String name, String importedFilepath) {
        // name is the invocation name; importedFilepath is the file it refers to.
        super(parent, name);
        this.importedFilepath = importedFilepath;
    }

    public String getImportedFilepath() {
        return importedFilepath;
    }
}
