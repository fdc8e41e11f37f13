/*
 * Accepts every invocation, import, type and import path, so filtering becomes a no-op;
 * CLanguageSupport installs it when no filter is given.
 */
package unnamed;

import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/**
 * Default filter that accepts everything.
 */
public final class AcceptAllFilter implements ResolverContext {

    /**
     * All arguments are ignored, nulls included.
     */
    @Override
    public final boolean acceptsInvocation(TypeAnalysisState state, ARType target, ARInvocation invocation) {
        return true;
    }

    @Override
    public final boolean acceptsImport(TypeAnalysisState state, Import imported) {
        return true;
    }

    @Override
    public final boolean acceptsType(ARType arType) {
        return true;
    }

    @Override
    public final boolean acceptsImportPath(Import imported){
        return true;
    }
}
