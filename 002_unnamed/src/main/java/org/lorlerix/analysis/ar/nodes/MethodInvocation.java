package org.lorlerix.analysis.ar.nodes;

/** A call of a method or function. */
public class MethodInvocation extends ARInvocation {

    public MethodInvocation(ARType parent, String name) {
        super(parent, name);
    }
}
