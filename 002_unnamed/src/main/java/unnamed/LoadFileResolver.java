package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The {@link LoadFileResolver} resolves function arguments that use the constant strings provided as arguments to {@code loadFile} imports.
 *
 */
public final class LoadFileResolver implements Resolver {

    /**
     * Delegate resolver
     */
    private final Resolver delegate;

    /**
     * Analysis context
     */
    private final AnalysisContext context;

    /**
     * Cache for lookups of the <i>loadFile</i> function.
     */
    private final NodeLookup loadFileRef = NodeLookup.of(Kind.ROOT, Names.of("Lprologue.js/loadFile"));

    /**
     * Cache for the type stored under the reference of the {@code loadFile} function.
     */
    private final NodeType loadFileType = NodeTypes.typeOf(loadFileRef);

    /**
     * Set of files that have been loaded.
     */
    private final HashSet<URL> loadedUrls = new LinkedHashSet<>();

    /**
     * Creates a new resolver.
     *
     * @param delegate the delegate resolver
     * @param context  the analysis context
     */
    public LoadFileResolver(Resolver delegate, AnalysisContext context) {
        this.delegate = delegate;
        this.context = context;
    }

    @Override
    public final ResolveResult resolve(State state, Request request, CallGraphNode node) {
        ResolveResult result = delegate.resolve(state, request, node);

        // Results that are null or not the loadFile type pass through unchanged.
        if (result == null || !result.getType().equals(loadFileType)) {
            // not load file
        } else {
            Set<String> urls = new HashSet<>();
            // expect an arguments array in the callee's second register
            int framenum = state.getFrameTable().getFrameIndex(request).getId().getValue();
            Frame frame = state.getFrameTable().frames[framenum];
            // The argument array is read from register 1, so frames with fewer than two registers
            // yield no URL.
            if (frame.size() > 1) {
                Register reg = frame.get(1);
                ValueRequest valueRequest = new ValueRequest(state, reg);
                Collection<Fact> facts = context.getFacts().query(valueRequest);
                for (Fact fact : facts) {
                    if (fact instanceof ConstantFact) {
                        Object constant = ((ConstantFact) fact).value;
                        if (constant instanceof String) {
                            // we cannot be sure that this is what we're looking for...
                            urls.add((String) constant);
                        }
                    }
                }
            }
            // Loads only when exactly one distinct constant string is found; zero or several
            // candidates leave the result as is.
            if (urls.size() == 1) {
                String url = urls.iterator().next();

                try {
                    // as the constant string this can also be a disk location
                    FileNode rootNode = (FileNode) context.graph.get(Kind.ROOT);
                    // A null context means the string must be an absolute URL, otherwise
                    // MalformedURLException skips loading.
                    URL toLoad = new URL(null, url);

                    // Each URL is loaded at most once per resolver; a repeat keeps the delegate's
                    // result.
                    if (loadedUrls.contains(toLoad)) {
                        // file has been loaded
                    } else {
                        // Opening the stream checks the target exists before loading; a missing
                        // file throws IOException and skips loading.
                        InputStream in = toLoad.openConnection().getInputStream();
                        if (in != null) {
                            // file exists
                            in.close();
                        }

                        FileLoader.load(context.graph, rootNode, toLoad);
                        // Recorded only after a successful load, so a failed attempt is retried on
                        // the next call.
                        loadedUrls.add(toLoad);

                        // update result
                        NodeLookup moduleRef = NodeLookup.of(rootNode.getReference(), "L" + toLoad.getFile());
                        result = context.graph.addNode(moduleRef).withType(NodeTypes.FILE);
                    }
                } catch (MalformedURLException ignored) {
                    // invalid URL or path; skip
                } catch (IOException | RuntimeException ignored) {
                    // an error occurred during loading; skip
                }
            }
        }

        return result;
    }

}
