package unnamed;

/** The kinds of node lookups: ROOT holds the files loaded for the analysis. */
public enum Kind {
    /**
     * NodeLookup.toString prints it before the name, as in ROOT:name.
     */
    ROOT
}
