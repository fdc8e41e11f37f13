package unnamed;

/** The languages whose sources an exporter turns into an abstract representation. */
public enum ToolType {
    /**
     * Renaming a constant changes what name() and valueOf() give.
     */
    DotNet, Python, C
}
