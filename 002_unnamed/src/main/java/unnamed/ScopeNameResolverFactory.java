/*
 * Factory hook that returns a ScopeNameResolver, which ResolverTransformerFactory.transform visits
 * the analyzed node with before it builds its state-cloning transformer.
 */
package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARFile;

public final class ScopeNameResolverFactory extends ResolverTransformerFactory {

  @Override
  final NameResolver createResolver(
      Set<ARFile> arFiles,
      ResolverContext context,
      String namespace,
      ResolverOptions options) {
    return new ScopeNameResolver(arFiles, context, namespace, options);
  }
}
