/*
 * Groups dependencies into multimaps keyed by sha1 or by system path, and turns such a map into
 * JSON with Gson.
 */
package lorlerix.analysis.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.google.gson.Gson;

import org.lorlerix.agent.api.model.DependencyInfo;

/** Indexes of dependencies. */
public class Utils {

    public Map<String, List<DependencyInfo>> indexBySha1(Collection<DependencyInfo> dependencies) {
        return index(dependencies, DependencyInfo::getSha1);
    }

    public Map<String, List<DependencyInfo>> indexByPath(Collection<DependencyInfo> dependencies) {
        return index(dependencies, DependencyInfo::getSystemPath);
    }

    /**
     * Gson writes each DependencyInfo's fields, its children list included, so nested dependencies
     * appear inline.
     */
    public static String serializeMap(Map<String, List<DependencyInfo>> map) {
        return new Gson().toJson(map);
    }

    /**
     * Builds a new HashMap each call; dependencies sharing a key end up in the same list.
     */
    private static Map<String, List<DependencyInfo>> index(Collection<DependencyInfo> dependencies, Function<DependencyInfo, String> key) {
        Map<String, List<DependencyInfo>> index = new HashMap<>();
        // The key function runs twice per element, once to filter and once as the map key. For
        // example, two dependencies with sha1 abc and one with a null sha1 give {abc=[d1, d2]}.
        dependencies.stream().filter(d -> key.apply(d) != null)
                .forEach(d -> index.computeIfAbsent(key.apply(d), k -> new ArrayList<>()).add(d));
        return index;
    }
}
