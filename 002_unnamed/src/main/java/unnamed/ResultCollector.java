package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

/** Collects the entry points of the archives: the classes each one holds. */
public class ResultCollector {

    /**
     * One phase per archive changed after lastAnalysisTime (an ISO instant; empty for every
     * archive), with the archive's classes; the state learns the sha1 of each archive.
     */
    public static Map<AnalysisPhase, Set<String>> collectEntries(String lastAnalysisTime, AnalysisState2 state,
                                                                 Map<Path, String> dependencyPaths) {
        Map<AnalysisPhase, Set<String>> entries = new HashMap<>();
        dependencyPaths.forEach((path, sha1) -> {
            File archive = path.toFile();
            // The sha1 is recorded for every archive, even a missing or unchanged one. It is keyed
            // by file name, so an archive of the same name in another folder overwrites it.
            state.archiveSha1s.put(archive.getName(), sha1);
            // The test is strictly later: an archive modified at exactly that instant is skipped.
            // A non-empty time that is not an ISO instant makes Instant.parse throw.
            if (archive.isFile() && (lastAnalysisTime.isEmpty()
                    || archive.lastModified() > Instant.parse(lastAnalysisTime).toEpochMilli())) {
                try (ZipFile zip = new ZipFile(archive)) {
                    // Entries holding "-" cannot be class names, which drops module-info.class and
                    // anything under META-INF. "a/b/C$D.class" becomes "a.b.C$D".
                    entries.put(new AnalysisPhase(archive.getName()), zip.stream().map(entry -> entry.getName())
                            .filter(name -> name.endsWith(".class") && !name.contains("-"))
                            .map(name -> name.substring(0, name.length() - ".class".length()).replace('/', '.'))
                            .collect(Collectors.toSet()));
                } catch (IOException e) {
                    // The lambda cannot throw checked exceptions, so one unreadable archive aborts
                    // the whole collection.
                    throw new UncheckedIOException(e);
                }
            }
        });
        return entries;
    }
}
