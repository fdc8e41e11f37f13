package unnamed;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import org.lorlerix.agent.api.model.DependencyInfo;

/** Keeps dependency logs short: a dependency is logged without its children. */
public final class DependencyLogSerializer implements ExclusionStrategy {

    @Override
    public boolean shouldSkipField(FieldAttributes field) {
        // Only DependencyInfo's own children field is dropped; a field of that name on any other
        // class is still written.
        return field.getDeclaringClass() == DependencyInfo.class && field.getName().equals("children");
    }

    @Override
    public boolean shouldSkipClass(Class<?> type) {
        return false;
    }
}
