/*
 * Scope node for a method or function that records whether it is static and keeps the nodes its
 * results flow out of.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.List;

/** A method or function, with the nodes its results flow out of. */
public class ARMethod extends ARType {

    private final boolean isStatic;
    private final List<AbstractRepresentationNode> outData = new ArrayList<>();

    public ARMethod(String name, ARType parent, boolean isStatic) {
        super(name, parent);
        this.isStatic = isStatic;
    }

    public List<AbstractRepresentationNode> getOutData() {
        return outData;
    }

    /**
     * True only for a non-static method declared directly in a class; a non-static function nested
     * in a method or file gives false.
     */
    @Override
    public boolean isInstanceMethod() {
        return !isStatic && getParent() instanceof ARClass;
    }
}
