/*
 * Scope node for a class or interface. Beyond ARType's name scope, it keeps the resolved
 * superclass nodes, the expressions naming base types, and which declared names are static fields.
 */
package org.lorlerix.analysis.ar.nodes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A class or interface, with its resolved superclasses and the base-type expressions it names. */
public class ARClass extends ARType {

    /**
     * Both lists are handed out live by their getters, so callers add to them directly.
     */
    private final List<ARClass> processedSuperclasses = new ArrayList<>();
    private final List<AbstractRepresentationNode> superClassExpressions = new ArrayList<>();
    /**
     * A subset of the scope's declared names, since addStaticField records each name in both.
     */
    private final Set<String> staticFields = new HashSet<>();
    private boolean isInterface;

    /**
     * With an empty name and no parent, the class is not registered under any scope.
     */
    public ARClass() {
        this("", null);
    }

    /**
     * A non-null parent gets this class as both a direct subtype and a child in ARType's
     * constructor.
     */
    public ARClass(String name, ARType parent) {
        super(name, parent);
    }

    public List<ARClass> getProcessedSuperclasses() {
        return processedSuperclasses;
    }

    public List<AbstractRepresentationNode> getSuperClassExpressions() {
        return superClassExpressions;
    }

    public boolean isInterface() {
        return isInterface;
    }

    public void setInterface(boolean isInterface) {
        this.isInterface = isInterface;
    }

    public boolean isStaticField(String fieldName) {
        return staticFields.contains(fieldName);
    }

    public void addStaticField(String fieldName) {
        // The name is also declared in the scope, so containsVariableDeclaration finds it; calling
        // addNameToScope alone does not make a name static.
        addNameToScope(fieldName);
        staticFields.add(fieldName);
    }
}
