package unnamed;

import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;

/** Finds the methods a call may run; the fallback lookup is tried when the first finds none. */
public abstract class TargetResolver {

    /**
     * The types come first here, while resolveCall takes its inputs last.
     */
    protected abstract List<MethodTarget> findTargets(List<Set<ARType>> types, ARMethod method, MethodInvocation invocation);

    protected abstract List<MethodTarget> findFallbackTargets(List<Set<ARType>> types, ARMethod method, MethodInvocation invocation);

    public List<MethodTarget> resolveCall(ARMethod method, MethodInvocation invocation, List<Set<ARType>> inputs) {
        List<MethodTarget> targets = findTargets(inputs, method, invocation);
        // The fallback runs only on an empty first result. Any non-empty first result is returned
        // as it is.
        return targets.isEmpty() ? findFallbackTargets(inputs, method, invocation) : targets;
    }
}
