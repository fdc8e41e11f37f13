package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lorlerix.analysis.ar.nodes.ARType;

/** The types known by the path of their file and their name, as the exporters load them. */
public final class TypeRegistry {

    private static final Map<String, ARType> TYPES = new ConcurrentHashMap<>();

    private TypeRegistry() {
    }

    public static void register(String path, String name, ARType type) {
        // The key is "src/a.js" with name "Foo" giving "src/a.js#Foo". Registering the same key
        // again replaces the earlier type.
        TYPES.put(path + "#" + name, type);
    }

    /** The type, or null when it is unknown. */
    public static ARType lookup(String path, String name) {
        return TYPES.get(path + "#" + name);
    }
}
