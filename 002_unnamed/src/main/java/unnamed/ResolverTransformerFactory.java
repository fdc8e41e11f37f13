package unnamed;

import java.util.Set;
import java.util.function.Consumer;

import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/** Abstract transformer factory class used by the resolver configuration. */
public abstract class ResolverTransformerFactory {

  /**
   * Transform {@link AbstractRepresentationNode} with the given context to a {@link TypeAnalysisState}.
   *
   * @param analyzedNode The {@link AbstractRepresentationNode} to analyze.
   * @param arFiles The file set to be processed.
   * @param context The {@link ResolverContext} to provide for the resolver context.
   * @param namespace The namespace of the language support.
   * @param options The {@link ResolverOptions} for the resolver.
   * @return The transformed {@link TypeAnalysisState}.
   */
  public final Transformer<TypeAnalysisState> transform(
      AbstractRepresentationNode analyzedNode,
      Set<ARFile> arFiles,
      ResolverContext context,
      String namespace,
      ResolverOptions options) {
    // A new resolver is built for each transform, so resolver state is not shared between analyzed
    // nodes.
    final NameResolver resolver = createResolver(arFiles, context, namespace, options);
    // The visit happens once, up front; the consumer it returns is run again each time the
    // transformer is applied.
    final Consumer<TypeAnalysisState> onComplete = analyzedNode.accept(resolver, null);

    return state -> {
      // The input state is cloned before use, so the caller's state is never changed and each call
      // returns a new state.
      final TypeAnalysisState newState = state.clone();
      onComplete.accept(newState);
      return newState;
    };
  }

  /**
   * Creates the {@link NameResolver} specific strategy.
   *
   * @param arFiles The file set to be processed.
   * @param context The {@link ResolverContext} to provide for the resolver context.
   * @param namespace The namespace of the language support.
   * @param options The {@link ResolverOptions} for the resolver.
   * @return A {@link NameResolver} instance.
   */
  abstract NameResolver createResolver(final Set<ARFile> arFiles,
      final ResolverContext context,
      final String namespace,
      ResolverOptions options);

}
