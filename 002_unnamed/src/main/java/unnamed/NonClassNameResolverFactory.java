/*
 * Factory hook that returns a NonClassNameResolver; ResolverTransformerFactory.transform calls it
 * and visits the analyzed node with the result.
 */
package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARFile;

public final class NonClassNameResolverFactory extends ResolverTransformerFactory {

  @Override
  final NameResolver createResolver(
      Set<ARFile> arFiles, ResolverContext context,
      String namespace,
      ResolverOptions options) {
    return new NonClassNameResolver(arFiles, context, namespace, options);
  }
}
