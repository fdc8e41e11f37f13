package org.lorlerix.analysis;

/** The state an analysis computes; transformers work on copies of it. */
public interface AnalysisState {
    /**
     * Redeclared public so a transformer can copy a state without changing the input.
     */
    AnalysisState clone();
}
