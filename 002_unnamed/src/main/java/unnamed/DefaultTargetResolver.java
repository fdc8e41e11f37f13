package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;

/**
 * Resolves a call to the methods of that name: among the receiver's types (the first input), or
 * else among the functions of the calling method's file; the fallback looks in the given class.
 */
public class DefaultTargetResolver extends TargetResolver {

    private final ARClass fallbackClass;

    public DefaultTargetResolver(ARClass fallbackClass) {
        this.fallbackClass = fallbackClass;
    }

    @Override
    protected List<MethodTarget> findTargets(List<Set<ARType>> types, ARMethod method, MethodInvocation invocation) {
        // A copy of the first input's types; with no inputs there are no owners, and the file's
        // functions are searched instead.
        Set<ARType> owners = new HashSet<>(types.isEmpty() ? new HashSet<>() : types.get(0));
        List<MethodTarget> targets = methodsNamed(owners, invocation.getName(), types);
        // The file is searched only when the owners give nothing and the method has a file.
        if (targets.isEmpty() && method.getARFile() != null) {
            targets = methodsNamed(method.getARFile().getDeclarations(), invocation.getName(), types);
        }
        return targets;
    }

    @Override
    protected List<MethodTarget> findFallbackTargets(List<Set<ARType>> types, ARMethod method, MethodInvocation invocation) {
        // Only the fallback class's direct subtypes of that name are searched.
        return methodsNamed(fallbackClass.getDirectSubtypes(), invocation.getName(), types);
    }

    private static List<MethodTarget> methodsNamed(Collection<? extends ARType> owners, String name, List<Set<ARType>> types) {
        // Every target carries the union of all input types, not only the receiver's.
        Set<ARType> reachable = types.stream().flatMap(Set::stream).collect(Collectors.toSet());
        // An owner that is itself a method of that name is taken as is; otherwise its direct
        // subtypes of that name are searched. Each target is built from the method's parent.
        return owners.stream().flatMap(owner -> owner instanceof ARMethod && owner.getName().equals(name)
                        ? Stream.of(owner) : owner.getDirectSubtypes(name).stream())
                // a file's declarations hold both a class and its methods: each method once
                .filter(target -> target instanceof ARMethod).distinct()
                .map(target -> new MethodTarget(target.getParent(), name, reachable)).collect(Collectors.toList());
    }
}
