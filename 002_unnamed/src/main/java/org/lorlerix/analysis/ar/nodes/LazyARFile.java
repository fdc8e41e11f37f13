package org.lorlerix.analysis.ar.nodes;

/** A file known only by its path: its parents are not loaded. */
public class LazyARFile extends ARFile {

    public LazyARFile(String filepath) {
        // Same as an ARFile; only the type marks it as lazy.
        super(filepath);
    }
}
