package org.lorlerix.analysis;

/** Computes the state after a node from the state before it. */
@FunctionalInterface
public interface Transformer<T extends AnalysisState> {
    T apply(T state);
}
