/*
 * Pairs an invocation with a type so the pair can act as a hash key; two keys are equal exactly
 * when both parts are equal, and either part may be null.
 */
package unnamed;

import java.util.Objects;

import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;

final class InvocationTypeKey {
    private final ARInvocation invocation;
    final ARType type;

    public InvocationTypeKey(ARInvocation invocation, ARType type){
        this.invocation = invocation;
        this.type = type;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InvocationTypeKey that = (InvocationTypeKey) o;
        return Objects.equals(invocation, that.invocation) &&
                Objects.equals(type, that.type);
    }

    @Override
    public final int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two consistent.
        return Objects.hash(invocation, type);
    }
}
