/*
 * Name resolver that differs from its NameResolver base only in accepts, which rejects ARClass
 * instances and takes every other ARType; the constructor passes all its arguments straight
 * through.
 */
package unnamed;

import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;

/** Resolver that resolves any ARType that is NOT of ARClass type. */
public final class NonClassNameResolver extends NameResolver {

  public NonClassNameResolver(Set<ARFile> arFiles,
      ResolverContext context,
      String namespace,
      ResolverOptions options) {
    super(arFiles, context, namespace, options);
  }

  @Override
  final boolean accepts(final ARType arType) {
    return !(arType instanceof ARClass);
  }

}
