/*
 * Turns one SolverState into a row of statistics and appends it to a CSV file in the system temp
 * directory. report builds a reporter and calls writeReport, which collects name/value pairs in
 * order through addEntry and then joins the keys into a header and the values into a row.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.lorlerix.analysis.AnalysisNode;
import org.lorlerix.analysis.ar.nodes.StubNode;

/**
 * Reporter for the given {@link SolverState}.
 */
final class SolverStatsReporter {

    /**
     * Insertion order fixes the column order of both header and row, so adding or reordering
     * entries misaligns new rows with a header already on disk.
     */
    private final List<IndexedState<String, Object>> entries;
    private SolverState solver;

    private SolverStatsReporter(SolverState solver) {
        this.solver = solver;
        this.entries = new LinkedList<>();
    }

    /** Writes the report of a finished run. */
    static void report(SolverState solver) {
        new SolverStatsReporter(solver).writeReport();
    }

    final void writeReport() {
        addEntry("Date", SolverState.formatTimestamp("yyyy-MM-dd--HH-mm-ss"));

        // Scans every live thread's stack for a method carrying an annotation whose text contains
        // Test; the thread order of getAllStackTraces is unspecified, and failedToResolve is used
        // when nothing matches.
        String name = Thread.getAllStackTraces().values().stream()
                .map(elements -> findTestMethod(elements, a -> a.toString().contains("Test")))
                .filter(Objects::nonNull).findFirst()
                .map(m -> m.getDeclaringClass().getName() + '#' + m.getName())
                .orElse("failedToResolve");
        addEntry("Name", name);

        addEntry("#iterations", solver.iterations);
        addEntry("#types", solver.types.size());

        addEntry("#stub-visits", solver.stubVisits.values().stream().mapToInt(x -> x).sum());

        // Counts only stubs whose file declares a type with that name, ignoring case; each key
        // must resolve to a StubNode or the cast throws.
        addEntry("#stub-visits-from-core", solver.stubVisits.entrySet().stream()
                //find stubs from core
                .filter(e -> ((StubNode) AnalysisNode.get(e.getKey())).getARFile().getDeclarations().stream()
                        .anyMatch(t -> t.getName().equalsIgnoreCase("WSCollection")))
                .mapToInt(Map.Entry::getValue).sum());

        addEntry("#active-invocations", solver.activeInvocations.asMap().values().stream().mapToInt(Collection::size).sum());

        try {
            File folder = new File(System.getProperty("java.io.tmpdir"));
            File file = new File(folder, "solver_stats_aggregation.csv");

            // The header is written only when the file is absent; an existing file just gets the
            // row appended.
            if (!file.exists()) {
                Path filePath = file.toPath();
                String header = entries.stream()
                        .map(entry -> entry.key).map(String::toString)
                        .collect(Collectors.joining(", ")) + System.lineSeparator();
                Files.write(filePath, header.getBytes());
            }

            Path filePath = file.toPath();
            String line = entries.stream()
                    .map(entry -> entry.value).map(Object::toString)
                    .collect(Collectors.joining(", ")) + System.lineSeparator();
            Files.write(filePath, line.getBytes(), StandardOpenOption.APPEND);
        } catch (IOException e) {
            // Write failures are printed to standard error and not rethrown, so a failed report
            // does not stop the caller.
            System.err.println(e);
        }
    }

    private void addEntry(String key, Object value) {
        entries.add(new IndexedState<>(key, value));
    }

    private static Method findTestMethod(StackTraceElement[] elements, Predicate<Annotation> testAnnotationPredicate) {
        // A ClassNotFoundException for any frame ends the scan of that whole stack with null, even
        // if later frames would match.
        try {
            for (StackTraceElement element : elements) {
                Class<?> clazz = Class.forName(element.getClassName());
                String methodName = element.getMethodName();

                // With overloads, the first declared method of the frame's name that has a
                // matching annotation wins.
                for (Method method : clazz.getDeclaredMethods()) {
                    if (method.getName().equals(methodName)
                            && Arrays.stream(method.getDeclaredAnnotations()).anyMatch(testAnnotationPredicate)) {
                        return method;
                    }
                }
            }
        } catch (ClassNotFoundException ignored) {}

        return null;
    }
}
