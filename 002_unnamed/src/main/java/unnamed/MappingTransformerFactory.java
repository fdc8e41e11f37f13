/*
 * Builds scope name resolvers in which a type identifier whose name is a key of the given map
 * skips scope resolution. Its step sets every connection on each of its out data ports to hold
 * only the mapped type, and it ignores the state.
 */
package unnamed;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.TypeIdentifier;
import org.lorlerix.analysis.types.analysis.TypeAnalysisState;

/** Scope name resolution where the given results name the types of type identifiers first. */
public class MappingTransformerFactory extends ResolverTransformerFactory {

    private final Map<String, ARType> mappedResults;

    public MappingTransformerFactory(Map<String, ARType> mappedResults) {
        // With null, every lookup misses and all identifiers fall back to ScopeNameResolver's own
        // visit.
        this.mappedResults = mappedResults == null ? Collections.emptyMap() : mappedResults;
    }

    @Override
    NameResolver createResolver(Set<ARFile> arFiles, ResolverContext context, String namespace, ResolverOptions options) {
        return new ScopeNameResolver(arFiles, context, namespace, options) {
            @Override
            public Object visit(TypeIdentifier identifier, Object param) {
                // Matches the exact name; a key bound to null also falls back.
                ARType mapped = mappedResults.get(identifier.getName());
                if (mapped == null) {
                    return super.visit(identifier, param);
                }
                return (Consumer<TypeAnalysisState>) state -> identifier.getOutDataPorts().forEach(port ->
                        port.getConnections().forEach(connection -> connection.setData(Collections.singleton(mapped))));
            }
        };
    }
}
