package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.DataFlowConnection;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.OutDataPort;
import org.lorlerix.analysis.ar.nodes.TypeIdentifier;
import org.lorlerix.analysis.ar.nodes.TypeInstance;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Implementation that resolves names and possible types by using lexical scoping and just-in-time mapping.
 */
public class ScopeNameResolver extends NameResolver {

  public ScopeNameResolver(Set<ARFile> files,
      ResolverContext context,
      String namespace,
      ResolverOptions options) {
    super(files, context, namespace, options);
  }

  /**
   * Unwrap the 'actual' representation of the specified {@link ARType} if it represents an instance.
   *
   * @param arType The instance ARType.
   * @return The {@link ARType} in its original state.
   */
  private static ARType unwrapInstance(final ARType arType) {
    return arType instanceof TypeInstance ? ((TypeInstance) arType).getWrapped() : arType;
  }

  @Override
  final boolean accepts(final ARType arType) {
    // Every type is accepted, so this resolver applies to classes and non-classes alike.
    return true;
  }

  /**
   * Resolve the declared name for the specified {@link Assignment} in its scope. A new mapping is created based on the
   * types.
   *
   * @param assignment The assignment in question.
   * @param declaredName The declared new name.
   * @param state The current {@link TypeAnalysisState}.
   * @return Returns the {@link ARType}s the declared name was mapped to.
   */
  @Override
  protected final Set<ARType> resolveAssignment(
      final Assignment assignment, final String declaredName,
      final TypeAnalysisState state) {
    // Resolution starts at the assignment's parent, and the redeclaration flag means matching
    // subtype names are ignored and the name is recorded in each scope found.
    return resolveScope(declaredName, assignment.getParent(), true, state);
  }

  /**
   * Lastly, take into consideration the type mappings of 'this' if one of the named types represents a class and the
   * declared name is an instance field in that scope - then map 'this' instead.
   *
   * @param namedTypes The {@link ARType}s to which the declared name maps.
   * @param declaredName The declared name in question.
   * @param state The current {@link TypeAnalysisState}.
   * @param scope The node in which the declared name is analyzed.
   */
  private static void expandInstanceMapping(
      final Set<ARType> namedTypes,
      final String declaredName,
      final TypeAnalysisState state,
      final ARType scope) {
    // Only instance methods have a 'this' mapping to redirect to, and their parent is cast to
    // ARClass, so that parent must be a class.
    if (scope.isInstanceMethod()) {
      final ARClass arClass = (ARClass) scope.getParent();
      // Static fields stay mapped to the class itself; only instance fields are rerouted through
      // the types of 'this'.
      if (namedTypes.contains(arClass) && !arClass.isStaticField(declaredName)) {
        final Set<ARType> thisMapping = state.getMapping(scope, "this");
        namedTypes.remove(arClass);
        namedTypes.addAll(thisMapping);
      }
    }
  }

  /**
   * Resolve the scope of a declared name.
   *
   * @param declaredName The declared name.
   * @param scope The node in which the declared name is analyzed.
   * @param isReDeclaration true if the resolution is for an assignment ('redeclaration'), false otherwise.
   * @param state The current {@link TypeAnalysisState}.
   * @return A {@link Set} of {@link ARType}s which represents the 'scopes' in which the named type is declared.
   */
  private static Set<ARType> resolveScope(
      final String declaredName,
      final ARType scope,
      final boolean isReDeclaration,
      final TypeAnalysisState state) {
    // The lexical walk stops at the first scope that matches or at the first class, so a nearer
    // declaration hides outer ones.
    Set<ARType> namedTypes = findDeclaringScopes(declaredName, scope, isReDeclaration);

    /* Couldn't find it in the desired scope, start walking up the scope to see if happens to be an inner type of any scope */
    if (namedTypes.isEmpty()) {
      namedTypes = searchEnclosingScopes(declaredName, scope, isReDeclaration);
    }

    // This runs after both searches, so a name found only through a base class is also added to
    // that base class's scope.
    if (isReDeclaration) {
      namedTypes.forEach(namedType -> namedType.addNameToScope(declaredName));
    }
    // This runs last so the class found by either search can still be swapped for the types of
    // 'this'.
    expandInstanceMapping(namedTypes, declaredName, state, scope);

    return namedTypes;
  }

  /**
   * Start walking up from scope toward the root of the file until there is a result or until we hit a class.
   *
   * @param declaredName The declared name.
   * @param scope The node in which the declared name is analyzed.
   * @param isReDeclaration true if the resolution is for an assignment ('redeclaration'), false otherwise.
   * @return A {@link Set} of {@link ARType}s which represents the 'scopes' in which the named type is declared.
   */
  private static Set<ARType> findDeclaringScopes(
      final String declaredName, final ARType scope,
      final boolean isReDeclaration) {
    ARType currentScope = scope;
    Set<ARType> namedTypes = new HashSet<>();
    // The loop stops at a class, even one wrapped in a TypeInstance, leaving class members to the
    // breadth-first search.
    while (namedTypes.isEmpty() && currentScope != null && !(unwrapInstance(currentScope) instanceof ARClass)) {
      if (currentScope.containsVariableDeclaration(declaredName)) {
        namedTypes.add(currentScope);
      }

      // A nested type with the same name counts as a declaration only for lookups, not for
      // assignments.
      if (!isReDeclaration
          && (currentScope
          .getDirectSubtypes()
          .stream()
          .anyMatch(subtype -> subtype.getName().equals(declaredName)))) {
        namedTypes.add(currentScope);
      }

      currentScope = currentScope.getParent();
    }

    return namedTypes;
  }

  /**
   * Search enclosing scopes based on the inheritance tree. Extends the BFS to base class and enclosing outer class.
   *
   * @param declaredName The declared name.
   * @param scope The node in which the declared name is analyzed.
   * @param isReDeclaration true if the resolution is for an assignment ('redeclaration'), false otherwise.
   * @return A {@link Set} of {@link ARType}s which represents the 'scopes' in which the named type is declared.
   */
  private static Set<ARType> searchEnclosingScopes(
      final String declaredName,
      final ARType scope,
      final boolean isReDeclaration) {
    Queue<ARType> queue = Lists.newLinkedList();
    Set<ARType> namedTypes = new HashSet<>();

    /* Do a BFS, only keeping track of all types that are declared with the given name. */
    queue.add(scope);
    // Every type reached is checked, not just the first hit, so one name can resolve to several
    // scopes, for example a field declared in both a class and its base.
    while (!queue.isEmpty()) {

      // The queue can be given a null parent, and polling null would throw here, so every chain
      // must end at an ARFile.
      ARType namedType = queue.poll();
      if (namedType.containsVariableDeclaration(declaredName)) {
        namedTypes.add(namedType);
      }

      /* If this is not a redeclaration, also match direct subtypes with the given name. */
      if (!isReDeclaration
          && (namedType
          .getDirectSubtypes()
          .stream()
          .anyMatch(subtype -> subtype.getName().equals(declaredName)))) {
        namedTypes.add(namedType);
      }

      ARType instanceType = unwrapInstance(namedType);
      if (instanceType instanceof ARClass) {
        /* Skip types that are already queued. */
        ((ARClass) instanceType)
            .getProcessedSuperclasses()
            .stream()
            .filter(superType -> !queue.contains(superType))
            .forEach(queue::add);
      }

      /* If the type is ARFile, it cannot have a parent */
      if (!(instanceType instanceof ARFile)) {
        queue.add(instanceType.getParent());
      }
    }

    return namedTypes;
  }

  /**
   * Resolve the members for the specified instance. Mapping should exist for the provided method.
   *
   * @param state The current {@link TypeAnalysisState}.
   * @param instanceType The instance {@link ARType}.
   * @param methodName The invoked method's name.
   * @return A {@link Set} of {@link ARType}s which represents the resolved members.
   */
  @Override
  protected final Set<ARType> resolveMembers(
      final TypeAnalysisState state,
      final ARType instanceType,
      final String methodName) {
    Set<ARType> possibleMembers = new HashSet<>();
    // Accessible types of the instance are always included, even when the scope search finds
    // nothing.
    possibleMembers.addAll(instanceType.getAccessibleTypes(methodName));
    Set<ARType> resolvedMethods = resolveScope(methodName, instanceType, false, state);
    for (ARType resolvedMethod : resolvedMethods) {
      /* Lookup method name mapping in the analysis' context */
      possibleMembers.addAll(state.getMapping(resolvedMethod, methodName));
      possibleMembers.addAll(resolvedMethod.getAccessibleTypes(methodName));
    }
    // Classes based on System.Dynamic.DynamicObject can answer any member name, so their
    // TryInvokeMember and TryInvoke handlers are added as candidates.
    if (hasDynamicObjectBase(instanceType)) {
      possibleMembers.addAll(findMemberInDynamicObjectTryInvoke(instanceType, state));
    }
    return possibleMembers;
  }

  /**
   * Resolve the 'TryInvokeMember' and 'TryInvoke' members of a class deriving from DynamicObject.
   *
   * @param instanceType The instance {@link ARType}.
   * @param state The current {@link TypeAnalysisState}.
   * @return The non-null resolved {@link ARType}s.
   */
  private Set<ARType> findMemberInDynamicObjectTryInvoke(
      final ARType instanceType,
      final TypeAnalysisState state) {
    final Set<ARType> tryInvokeMembers = new HashSet<>();
    final Set<ARType> tryInvokeMember = resolveNamed("TryInvokeMember", instanceType, instanceType.getARFile(), state);
    final Set<ARType> tryInvoke = resolveNamed("TryInvoke", instanceType, instanceType.getARFile(), state);
    tryInvokeMembers.addAll(tryInvokeMember);
    tryInvokeMembers.addAll(tryInvoke);
    // Null entries are removed here, so callers get only non-null types.
    return tryInvokeMembers.stream().filter(Objects::nonNull).collect(Collectors.toSet());
  }

  /** Resolve the identifier by looking down 'within' the scope as opposed to up. */
  @Override
  protected final Set<ARType> resolveIdentifier(
      final Identifier identifier,
      final TypeAnalysisState state) {

    return resolveNamed(identifier.getName(), identifier.getParent(), identifier.getARFile(), state);
  }

  /**
   * Resolve with the given 'name'.
   *
   * @param name The name to resolve.
   * @param parent The node in which the name is analyzed.
   * @param arFile The {@link ARFile}.
   * @param state The current {@link TypeAnalysisState}.
   * @return A {@link ARType} set with the resolved type.
   */
  private Set<ARType> resolveNamed(final String name, final ARType parent, final ARFile arFile, final TypeAnalysisState state) {
    final Set<ARType> types = resolveScope(name, parent, false, state);
    Set<ARType> namedTypes = new HashSet<>();
    for (ARType arType : types) {
      namedTypes.addAll(state.resolveMapping(arType, name));

      /* Look for direct subtypes with the name in this type or its base classes */
      namedTypes.addAll(findSubtypesUpwards(arType, name));
    }

    // When scope resolution gives nothing, every class in the file with that simple name is used
    // as a fallback.
    if (namedTypes.isEmpty()) {
      namedTypes = findNamedTypes(arFile, name);
    }

    return namedTypes;
  }

  /**
   * Walk up the chain of non-interface superclasses, starting at the given type, until a type has direct subtypes
   * with the given name.
   *
   * @param childType The resolved type.
   * @param name The name requested for resolution
   * @return A set of {@link ARType}s to be mapped for given resolution.
   */
  @SuppressWarnings("WeakerAccess")
  private Set<ARType> findSubtypesUpwards(final ARType childType, final String name) {
    Set<ARType> typesDirectSubtypes = Collections.emptySet();
    ARType nextChildType = childType;

    while (typesDirectSubtypes.isEmpty() && nextChildType != null) {
      // This is reassigned on each step, so the result is the direct subtypes of the first type in
      // the chain that has any.
      typesDirectSubtypes = nextChildType.getDirectSubtypes(name);

      ARType instanceType = nextChildType;
      // Nested wrappers are unwrapped completely here, whereas unwrapInstance removes only one
      // layer.
      while (instanceType instanceof TypeInstance) {
        instanceType = ((TypeInstance) instanceType).getWrapped();
      }

      if (!(instanceType instanceof ARClass)) {
        nextChildType = null;
        continue;
      }

      final Set<ARClass> processedSuperclasses = ((ARClass) instanceType)
          .getProcessedSuperclasses()
          .stream()
          .filter(p -> !p.isInterface())
          .collect(Collectors.toSet());
      // With interfaces removed, at most one superclass is expected, so the walk follows a single
      // chain.
      assert processedSuperclasses.size() <= 1;

      if (!processedSuperclasses.isEmpty()) {
        nextChildType = processedSuperclasses.iterator().next();
      } else {
        nextChildType = null;
      }

    }

    return typesDirectSubtypes;
  }

  /**
   * Find all named types that match the identifier name.
   *
   * @param fileOrType The current lookup {@link ARType}.
   * @param name The identifier name.
   * @return A {@link Set} of {@link ARType}.
   */
  private Set<ARType> findNamedTypes(final ARType fileOrType, final String name) {
    final Set<ARType> namedTypes = new HashSet<>();

    // Only classes are matched by name; the file itself and non-class nodes are only walked
    // through.
    if (fileOrType instanceof ARClass && fileOrType.getName().equals(name)) {
      namedTypes.add(fileOrType);
    }

    if (fileOrType.getDirectSubtypes().isEmpty()) {
      return namedTypes;
    }

    for (ARType arType : fileOrType.getDirectSubtypes()) {
      namedTypes.addAll(findNamedTypes(arType, name));
    }

    return namedTypes;
  }

  /**
   * Create a mapping between the declared name and the types to which it is mapped.
   *
   * @param state The current {@link TypeAnalysisState}.
   * @param namedTypes The set of types to which the declared name maps to.
   * @param scope The node in which the declared name is analyzed.
   * @param declaredName The declared name in question.
   */
  @Override
  protected final void recordMapping(
      final TypeAnalysisState state,
      final Set<ARType> namedTypes,
      final ARType scope,
      final String declaredName) {
    // A mapping is recorded only when the name has a declaring scope, and this call also adds the
    // name to those scopes.
    if (!resolveScope(declaredName, scope, true, state).isEmpty()) {
      state.addMapping(scope, declaredName, namedTypes);
    }

    if (scope instanceof ARClass) {
      // The result is thrown away, so this call has no effect other than the superclass walk
      // itself.
      hasDynamicObjectBase((ARClass) scope);
    }
  }

  /**
   * Check whether the node has a dynamic object.
   *
   * @param node The node in question.
   * @return True if the node has a dynamic object, false otherwise.
   */
  private boolean hasDynamicObjectBase(final ARType node) {
    if (node instanceof ARClass) {
      final List<AbstractRepresentationNode> baseClasses = new LinkedList<>();
      // The walk goes up through all processed superclasses, so a DynamicObject base found several
      // levels up still counts.
      collectSuperExpressions((ARClass) node, baseClasses);
      return baseClasses.stream().anyMatch(this::isDynamicObjectName);
    }

    return false;
  }

  /**
   * Collect the superclass expressions of the class and of all its processed superclasses.
   *
   * @param arClass The class in question.
   * @param baseClasses The {@link List} containing the superclass expressions found.
   */
  private void collectSuperExpressions(
      final ARClass arClass, final List<AbstractRepresentationNode> baseClasses) {
    baseClasses.addAll(arClass.getSuperClassExpressions());
    arClass.getProcessedSuperclasses().forEach(superType -> collectSuperExpressions(superType, baseClasses));
  }

  /**
   * Check whether the provided node is of DynamicObject class.
   *
   * @param node The {@link AbstractRepresentationNode} in question.
   * @return True if the node is a DynamicObject, false otherwise.
   */
  private boolean isDynamicObjectName(final AbstractRepresentationNode node) {
    // Only the fully qualified name as an Identifier matches; a short name such as "DynamicObject"
    // does not.
    return node instanceof Identifier && ((Identifier) node).getName().equals("System.Dynamic.DynamicObject");
  }

  /**
   * Look the type up in the TypeRegistry and, if found, pass it to all outgoing data connections.
   *
   * @param typeIdentifier The {@link TypeIdentifier} to visit.
   * @param param Visitor parameter.
   * @return A consumer with the visit.
   */
  @Override
  public Object visit(TypeIdentifier typeIdentifier, Object param) {
    // The lookup is put off until the consumer runs with a state, and an unknown type leaves the
    // connections unchanged.
    return (Consumer<TypeAnalysisState>) state -> {
      final ARType resolved = TypeRegistry.lookup(typeIdentifier.getPath(), typeIdentifier.getName());
      if (resolved != null) {
        Set<ARType> typeSet = Sets.newHashSet(resolved);
        for (OutDataPort outDataPort : typeIdentifier.getOutDataPorts()) {
          for (DataFlowConnection conn : outDataPort.getConnections()) {
            conn.setData(typeSet);
          }
        }
      }
    };
  }
}
