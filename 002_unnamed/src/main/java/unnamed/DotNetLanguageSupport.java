package unnamed;

/** .NET support: assemblies exported by the .NET exporter, names resolved by scope. */
public final class DotNetLanguageSupport extends ExporterLanguageSupport {

    public DotNetLanguageSupport() {
        // An empty namespace and a filter that accepts everything.
        this("", new AcceptAllFilter());
    }

    public DotNetLanguageSupport(String namespace, ResolverContext filter) {
        // Every instance shares the one DotNet exporter, and so its cache of exported files.
        super(namespace, filter, new ScopeNameResolverFactory(), ExporterFactory.exporterFor(ToolType.DotNet));
    }
}
