/*
 * Adapts one exporter to the language-support contract: files are loaded through the exporter
 * under this support's namespace, and each file loaded that way is remembered as a source file.
 * Type lookups go to the same exporter, which holds one ARFile per path until it is reset. The
 * exporter can come from ExporterFactory.exporterFor, which hands one instance to every support of
 * a tool, so those supports share its cache.
 */
package unnamed;

import java.util.List;
import java.util.Set;

import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARInvocation;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

import com.google.common.collect.Sets;

/** A language support whose files come from one exporter, under one namespace; the files it loaded are its sources. */
abstract class ExporterLanguageSupport extends AbstractLanguageSupport {

    private final String namespace;
    private final ExporterFactory exporter;
    /**
     * A concurrent set, so loads on several threads can add to it at once; a path loaded again
     * yields the exporter's cached ARFile instance, so it is held once.
     */
    private final Set<ARFile> sourceFiles = Sets.newConcurrentHashSet();

    ExporterLanguageSupport(String namespace, ResolverContext filter, ResolverTransformerFactory factory, ExporterFactory exporter) {
        super(filter, factory);
        this.namespace = namespace;
        this.exporter = exporter;
    }

    @Override
    public final ARFile loadFile(String filepath) {
        // A null working folder leaves the exporter's command in its default folder.
        ARFile file = exporter.loadFile(filepath, namespace, null);
        sourceFiles.add(file);
        return file;
    }

    @Override
    public final ARType getType(String importedFilepath, String type) {
        // The file is exported if needed, but a file reached only through this lookup is not added
        // to sourceFiles.
        return exporter.findType(new TypeQuery(importedFilepath, type), namespace, null);
    }

    @Override
    protected final Set<ARFile> getSourceFiles() {
        return sourceFiles;
    }

    @Override
    public final String getNamespace() {
        return namespace;
    }

    @Override
    public final List<MethodTarget> resolveCall(ARMethod method, MethodInvocation invocation, List<Set<ARType>> inputs) {
        // Every call builds a new DefaultTargetResolver over a new, empty ARClass.
        return new DefaultTargetResolver(new ARClass()).resolveCall(method, invocation, inputs);
    }

    @Override
    public final void clearCache() {
        // Resetting the exporter makes the next loadFile export again; with a shared exporter this
        // drops the cached files of the other supports of its tool as well.
        exporter.reset();
        sourceFiles.clear();
    }

    @Override
    public final boolean acceptsInvocation(TypeAnalysisState state, ARInvocation invocation, ARType type) {
        // The filter takes the type before the invocation, the reverse of this method's order.
        return filter.acceptsInvocation(state, type, invocation);
    }
}
