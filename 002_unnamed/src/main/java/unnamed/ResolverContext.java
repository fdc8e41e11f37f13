/*
 * Four yes/no checks that decide what an analysis follows: an invocation on a type, an import, a
 * type and an import's path; only the first two see the type analysis state.
 */
package unnamed;

import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/** Decides which types, imports and invocations an analysis follows. */
public interface ResolverContext {

    boolean acceptsInvocation(TypeAnalysisState state, ARType type, ARInvocation invocation);

    boolean acceptsImport(TypeAnalysisState state, Import imported);

    boolean acceptsType(ARType type);

    boolean acceptsImportPath(Import imported);
}
