/*
 * Implements Rhino's error callbacks: reported errors become text entries kept in report order,
 * warnings are dropped, and runtime errors are handed back as exception objects.
 */
package lorlerix.analysis.rhino.babel.parser;

import java.util.LinkedHashSet;
import java.util.Set;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Collects the syntax errors Rhino reports in IDE mode, so parsing goes on past the first one.
 */
public class Reporter implements ErrorReporter {
    /**
     * A LinkedHashSet keeps first-report order and folds the same message reported twice on the
     * same line into one entry.
     */
    private final Set<String> errors = new LinkedHashSet<>();

    @Override
    public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
    }

    @Override
    public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
        errors.add(message + " at line " + line);
    }

    @Override
    public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
        // The exception is returned rather than thrown, as Rhino's reporter contract expects; the
        // caller decides whether to throw it.
        return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
    }

    /**
     * Returns the live set, so errors reported later show up in it.
     */
    public Set<String> getErrors() {
        return errors;
    }
}
