/*
 * A value type that names a function by file path, name and start line. equals and hashCode both
 * use all three fields, so it works as a map key. The file may be null, but the name must not be.
 */
package unnamed;

import java.util.Objects;

/** Names a JavaScript function: its file, its name and the line it starts on. */
public final class CallGraphTarget {

    private final String file;
    private final String name;
    private final int line;

    CallGraphTarget(String file, String name, int line) {
        this.file = file;
        this.name = name;
        this.line = line;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof CallGraphTarget)) {
            return false;
        }
        CallGraphTarget target = (CallGraphTarget) other;
        // Objects.equals allows a null file, while name.equals throws if this name is null.
        return Objects.equals(file, target.file) && name.equals(target.name) && line == target.line;
    }

    @Override
    public int hashCode() {
        return Objects.hash(file, name, line);
    }

    @Override
    public String toString() {
        return file + "/" + name + ":" + line;
    }
}
