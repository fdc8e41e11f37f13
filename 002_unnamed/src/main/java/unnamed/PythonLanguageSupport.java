package unnamed;

/** Python support: modules exported by the given Python exporter, names resolved outside classes. */
public final class PythonLanguageSupport extends ExporterLanguageSupport {

    public PythonLanguageSupport(String namespace, PythonExporterFactory exporter) {
        this(namespace, new AcceptAllFilter(), exporter);
    }

    public PythonLanguageSupport(String namespace, ResolverContext filter, PythonExporterFactory exporter) {
        super(namespace, filter, new NonClassNameResolverFactory(), exporter);
    }
}
