/*
 * Resolves relFile against cwd, and if that throws, resolves it again with relFile's own parent
 * directory as the base.
 */
package unnamed;

import java.io.File;

public final class FallbackFileResolver implements FileResolver {

    @Override
    public final ResolveResult resolve(File cwd, File relFile) {
        try {
            return ResolverUtils.resolvePaths(cwd, relFile);
        } catch (Exception ignored) {
            return ResolverUtils.resolvePaths(relFile.getParentFile(), relFile);
        }
    }
}
