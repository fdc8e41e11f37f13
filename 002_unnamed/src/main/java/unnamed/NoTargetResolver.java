/*
 * A TargetResolver whose primary and fallback lookups both return an empty list, so its own
 * lookups never produce a MethodTarget.
 */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;

/**
 * Resolves no target.
 */
public final class NoTargetResolver extends TargetResolver {

    @Override
    protected final List<MethodTarget> findTargets(List<Set<ARType>> types, ARMethod outerMethod, MethodInvocation called) {
        // Returns an immutable empty list whatever the inputs.
        return Collections.emptyList();
    }

    @Override
    protected final List<MethodTarget> findFallbackTargets(List<Set<ARType>> types, ARMethod containingMethod, MethodInvocation called) {
        return Collections.emptyList();
    }
}
