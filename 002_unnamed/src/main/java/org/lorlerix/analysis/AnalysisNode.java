package org.lorlerix.analysis;

/** A node the analysis runs a transformer for. */
public interface AnalysisNode {
}
