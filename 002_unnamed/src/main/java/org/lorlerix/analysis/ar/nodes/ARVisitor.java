package org.lorlerix.analysis.ar.nodes;

/** Visits the nodes of an abstract representation. */
public interface ARVisitor {

    Object visit(AbstractRepresentationNode node, Object param);

    /**
     * Chosen by overload: TypeIdentifier.accept calls this one, other nodes the general visit.
     */
    Object visit(TypeIdentifier node, Object param);
}
