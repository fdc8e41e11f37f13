/*
 * Supplies the language-neutral part of resolver options: a static factory picks the C, Python or
 * DotNet subclass, and the shared methods narrow a type-analysis state to what a dependency can
 * reach, build transformers from the subclass's source files and namespace, and record method
 * return mappings. Subclasses provide the source files, the namespace and the remaining
 * ResolverOptions members.
 */
package unnamed;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.AnalysisState;
import org.lorlerix.analysis.Transformer;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.TypeInstance;
import org.lorlerix.analysis.ar.nodes.VariableName;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

public abstract class AbstractLanguageSupport implements ResolverOptions {

    /**
     * Filter handed to every transformer this object creates; CLanguageSupport also consults it
     * directly.
     */
    protected final ResolverContext filter;
    private final ResolverTransformerFactory transformerFactory;

    /**
     * A null filter selects each subclass's filterless constructor, the namespace is ignored for C
     * and for DotNet without a filter, and any other language throws
     * UnsupportedOperationException.
     */
    public static synchronized AbstractLanguageSupport create(ToolType language, String namespace,
                                                              ResolverContext filter, ExporterFactory fileManager,
                                                              Map<String, ARType> mappedResults){

        if (language.equals(ToolType.DotNet)) {
            if(filter != null){
                return new DotNetLanguageSupport(namespace, filter);
            }else {
                return new DotNetLanguageSupport();
            }
        } else if (language.equals(ToolType.Python)) {
            // A null exporter factory falls back to the Python one; any factory passed in must be
            // a PythonExporterFactory or the casts below throw ClassCastException.
            if (fileManager == null) {
                fileManager = ExporterFactory.exporterFor(ToolType.Python);
            }
            if (filter == null) {
                return new PythonLanguageSupport(namespace, (PythonExporterFactory) fileManager);
            } else {
                return new PythonLanguageSupport(namespace, filter, (PythonExporterFactory) fileManager);
            }
        }else if(language.equals(ToolType.C)){
            if(filter != null){
                return new CLanguageSupport(filter, mappedResults);
            }
            return new CLanguageSupport(mappedResults);
        }
        throw new UnsupportedOperationException("Unsupported language " + language);
    }

    public AbstractLanguageSupport(ResolverContext filter, ResolverTransformerFactory transformerFactory){
        this.filter = filter;
        this.transformerFactory = transformerFactory;
    }

    @Override
    public final ResolverContext getFilter() {
        return filter;
    }

    @Override
    public final AnalysisState restrictToReachable(ARType dependency, AnalysisState state){
        if(!(state instanceof TypeAnalysisState)) {
            return state;
        }
        TypeAnalysisState typeState = (TypeAnalysisState) state.clone();
        // The seed is the dependency plus its parents; both the included set and the frontier
        // start from it.
        Set<ARType> start = Sets.newHashSet(dependency);

        start.addAll(dependency.getParents(dependency));

        Set<ARType> included = new HashSet<>(start);
        Set<ARType> top = new HashSet<>(start);

        boolean modified = true;

        // Each round replaces the frontier with the types mapped from it, widened by superclasses
        // and instance classes, and the loop stops on the first round that adds nothing new to
        // included.
        while(modified) {
            top = typeState.getTypesMappedFrom(top);

            // attach instances types / superclass
            top.addAll(top.stream()
                    .filter(t -> t instanceof ARClass)
                    .map(t -> ((ARClass) t).getProcessedSuperclasses())
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet()));

            top.addAll(TypeInstance.getInstancesClasses(top));

            modified = included.addAll(top);
        }

        // Mappings outside the reachable set are dropped from the cloned state before it is
        // returned.
        typeState.keepOnlyMappings(included);

        return typeState;
    }

    @Override
    public final Transformer createTransformer(AnalysisNode node){
        // The node must be an AbstractRepresentationNode, or the cast throws.
        return transformerFactory.transform((AbstractRepresentationNode) node, getSourceFiles(), filter, getNamespace(), this);
    }

    /**
     * Maps the method, under the name of its first output (which must be a VariableName), to its
     * parent type alone; the state must be a TypeAnalysisState.
     */
    @Override
    public final void addMethodMapping(AnalysisState state, ARMethod method) {
        ((TypeAnalysisState) state).addMapping(method, ((VariableName) method.getOutData().get(0)).getName(), Collections.singleton((ARType) method.getParent()));
    }

    @Override
    public Set<ARType> getRelatedTypes(ARType type){
        return Collections.emptySet();
    }

    protected abstract Set<ARFile> getSourceFiles();

    @Override
    public AnalysisState createEmptyState() {
        return TypeAnalysisState.empty();
    }
}
