package unnamed;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/** The metadata of one project module, known by the end of its path, with the sha1s bound to it. */
public class DependencyKey {

    private final String marker;
    private final Set<String> values = new HashSet<>();

    public DependencyKey(String marker) {
        this.marker = marker;
    }

    public String getMarker() {
        return marker;
    }

    /**
     * Returns the live set, so sha1s bound later show through it.
     */
    public Collection<String> getValues() {
        return values;
    }

    void addValue(String value) {
        values.add(value);
    }

    @Override
    public boolean equals(Object other) {
        // Equal and hashed by marker alone, so keys with one marker count as one whatever sha1s
        // they hold.
        return other instanceof DependencyKey && ((DependencyKey) other).marker.equals(marker);
    }

    @Override
    public int hashCode() {
        return Objects.hash(marker);
    }
}
