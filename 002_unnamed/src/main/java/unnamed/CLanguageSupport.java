/*
 * Supports C by passing file loading, type lookup and cache reset to the exporter for ToolType.C
 * with an empty namespace, and by building transformers from a MappingTransformerFactory over the
 * supplied type map.
 */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public final class CLanguageSupport extends AbstractLanguageSupport {

    /**
     * Without a filter, AcceptAllFilter is used.
     */
    public CLanguageSupport(Map<String, ARType> mappedResults){
        super(new AcceptAllFilter(), new MappingTransformerFactory(mappedResults));
    }

    public CLanguageSupport(ResolverContext resolverContext, Map<String, ARType> mappedResults){
        super(resolverContext, new MappingTransformerFactory(mappedResults));
    }

    @Override
    public final ARFile loadFile(String filepath) {
        return ExporterFactory.exporterFor(ToolType.C).loadFile(filepath, "", null);
    }

    @Override
    public final ARType getType(String importedFilepath, String type) {
        return ExporterFactory.exporterFor(ToolType.C).findType(new TypeQuery(importedFilepath, type), "", null);
    }

    @Override
    protected final Set<ARFile> getSourceFiles() {
        // Transformers built by the base class therefore receive an empty source-file set.
        return Collections.emptySet();
    }

    @Override
    public final String getNamespace() {
        return "";
    }

    @Override
    public final List<MethodTarget> resolveCall(ARMethod method, MethodInvocation invocation, List<Set<ARType>> inputs) {
        // A new resolver around an empty ARClass is built on each call, so no resolver state
        // carries over between calls.
        DefaultTargetResolver targetResolver = new DefaultTargetResolver(new ARClass());
        return targetResolver.resolveCall(method, invocation, inputs);
    }

    @Override
    public final void clearCache() {
        ExporterFactory.exporterFor(ToolType.C).reset();
    }

    @Override
    public final boolean acceptsInvocation(TypeAnalysisState state, ARInvocation invocation, ARType type) {
        // Reorders the arguments to match ResolverContext, which takes the type before the
        // invocation.
        return filter.acceptsInvocation(state, type, invocation);
    }
}
