package unnamed;

import java.util.Collection;

import org.lorlerix.agent.api.model.DependencyInfo;

/** Maps the classes of a class-graph path to the names the vulnerable elements use. */
public class EntryClassMapper {

    /**
     * The dependencies are not kept; the mapping depends on the class name alone.
     */
    public EntryClassMapper(Collection<DependencyInfo> allDependencies) {
    }

    /** A nested class, a.B$C, is named a.B.C. */
    public String mapEntryClass(String className) {
        return className.replace('$', '.');
    }
}
