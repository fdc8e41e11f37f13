package lorlerix.analysis.rhino.babel.parser.gson;

/**
 * One entry of a _transpiled.map file: a transpiled line and the original line it came from.
 */
public class Mapping {
    private Integer generatedLine;
    /**
     * Null when the generated line has no original line.
     */
    private Integer originalLine;

    public Integer getGeneratedLine() {
        return generatedLine;
    }

    public Integer getOriginalLine() {
        return originalLine;
    }
}
