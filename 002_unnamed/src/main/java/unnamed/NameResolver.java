package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.ARVisitor;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.TypeIdentifier;
import org.lorlerix.analysis.ar.nodes.TypeInstance;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Walks an AR tree once and returns what to do with a state: map 'this' in instance methods,
 * and map each assigned name, in the scopes the resolver accepts, to the types of its value.
 * Every visit returns a Consumer of TypeAnalysisState.
 */
public abstract class NameResolver implements ARVisitor {

    protected final Set<ARFile> files;
    protected final ResolverContext context;
    protected final String namespace;
    protected final ResolverOptions options;

    protected NameResolver(Set<ARFile> files, ResolverContext context, String namespace, ResolverOptions options) {
        this.files = files;
        this.context = context;
        this.namespace = namespace;
        this.options = options;
    }

    /** Whether names are mapped in this scope. */
    abstract boolean accepts(ARType scope);

    /** The nearest scope that declares the assigned name, or else the assignment's own scope. */
    protected Set<ARType> resolveAssignment(Assignment assignment, String declaredName, TypeAnalysisState state) {
        // Climbs from the assignment's own scope outward; the first declaring scope wins, so inner
        // declarations shadow outer ones.
        for (ARType scope = assignment.getParent(); scope != null; scope = scope.getParent()) {
            if (scope.containsVariableDeclaration(declaredName)) {
                return Collections.singleton(scope);
            }
        }
        // An undeclared name stays in the assignment's scope, which accepts may still reject.
        return Collections.singleton(assignment.getParent());
    }

    /** The members of that name the instance can reach. */
    protected Set<ARType> resolveMembers(TypeAnalysisState state, ARType instanceType, String memberName) {
        // The result is a new set, so callers can add to it without touching the type's own.
        return new HashSet<>(instanceType.getAccessibleTypes(memberName));
    }

    /** The types the state maps the identifier to, or else the nearest types declared under its name. */
    protected Set<ARType> resolveIdentifier(Identifier identifier, TypeAnalysisState state) {
        // The state's mapping comes first; declared subtypes are searched only when it gives
        // nothing.
        Set<ARType> types = new HashSet<>(state.resolveMapping(identifier.getParent(), identifier.getName()));
        // The climb stops at the first scope that contributes any type.
        for (ARType scope = identifier.getParent(); types.isEmpty() && scope != null; scope = scope.getParent()) {
            types.addAll(scope.getDirectSubtypes(identifier.getName()));
        }
        return types;
    }

    protected void recordMapping(TypeAnalysisState state, Set<ARType> namedTypes, ARType scope, String declaredName) {
        state.addMapping(scope, declaredName, namedTypes);
    }

    @Override
    public Object visit(AbstractRepresentationNode node, Object param) {
        List<Consumer<TypeAnalysisState>> steps = new ArrayList<>();
        // 'this' is mapped only for instance methods directly inside a class, to an instance of
        // that class.
        if (node instanceof ARMethod && node.getParent() instanceof ARClass && ((ARMethod) node).isInstanceMethod()) {
            ARMethod method = (ARMethod) node;
            steps.add(state -> state.addMapping(method, "this", Collections.singleton(new TypeInstance(method.getParent()))));
        }
        if (node instanceof Assignment) {
            Assignment assignment = (Assignment) node;
            // Runs later against a state and reads value types from it, so mappings made by
            // earlier steps are visible.
            steps.add(state -> {
                Set<ARType> values = valueTypes(assignment.getValue(), state);
                for (ARType scope : resolveAssignment(assignment, assignment.getDeclaredName(), state)) {
                    if (accepts(scope)) {
                        recordMapping(state, values, scope, assignment.getDeclaredName());
                    }
                }
            });
        }
        // Children are visited now, in order, and their steps run after this node's own, so a
        // parent's mappings are in place first.
        for (AbstractRepresentationNode child : node.getChildren()) {
            steps.add(child.accept(this, param));
        }
        // The tree is walked once here; the returned consumer may be applied to many states.
        return (Consumer<TypeAnalysisState>) state -> steps.forEach(step -> step.accept(state));
    }

    @Override
    public Object visit(TypeIdentifier node, Object param) {
        // Type identifiers map nothing, and their children are not visited unless a subclass
        // overrides this.
        return (Consumer<TypeAnalysisState>) state -> {
        };
    }

    /** The types a value may have: what an identifier names, or the members a call on a named receiver reaches. */
    private Set<ARType> valueTypes(AbstractRepresentationNode value, TypeAnalysisState state) {
        Set<ARType> types = new HashSet<>();
        if (value instanceof ARType) {
            types.add((ARType) value);
        } else if (value instanceof Identifier) {
            types.addAll(resolveIdentifier((Identifier) value, state));
        } else if (value instanceof MethodInvocation && !value.getChildren().isEmpty()) {
            // The first child is the receiver, resolved recursively; for a.b(), the types of a
            // give their members named b.
            for (ARType receiver : valueTypes(value.getChildren().get(0), state)) {
                types.addAll(resolveMembers(state, receiver, ((MethodInvocation) value).getName()));
            }
        }
        return types;
    }
}
