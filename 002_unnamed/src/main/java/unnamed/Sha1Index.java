package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;

/** Finds files by the SHA-1 of their content. */
public class Sha1Index {

    /** The paths whose file's SHA-1 (hex) is the given one; none for a null sha1. */
    @SuppressWarnings("deprecation")
    public List<String> findPaths(Collection<String> paths, String sha1) {
        return paths.stream().filter(path -> {
            try {
                // The hex digest is compared ignoring case. A null sha1 matches nothing.
                return sha1 != null && Files.asByteSource(new File(path)).hash(Hashing.sha1()).toString().equalsIgnoreCase(sha1);
            } catch (IOException e) {
                // An unreadable or missing file drops out instead of failing the search.
                return false;
            }
        }).collect(Collectors.toList());
    }
}
