/*
 * Runs a two-stage reachability analysis that decides which server-reported vulnerable elements
 * can be reached from the scanned archive's entry points. runAnalysis resolves a working path,
 * asks the subclass for entry points per phase, keeps only the vulnerable sha1s reachable from
 * those phases, and writes intermediate JSON files to outDir. The rough stage then runs a
 * ReachabilityFinder per vulnerability, merging its class graph into classGraph and its
 * class-to-sha1 map into classToSha1, and recording entry-to-target paths in vulnerabilityEntries.
 * The precise stage calls the subclass's analyzeEntry for one entry at a time on a thread pool
 * with a timeout, and falls back to rough traces built from classGraph. Instance fields carry
 * state between the stages, so reportUnresolvedCve and persistState depend on runAnalysis having
 * set entryClassMapper and the graphs first.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.utils.Utils;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.CVE;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * Base analysis that builds entry points and runs the rough and precise call graph analysis.
 */
public abstract class AbstractArchiveAnalyzer extends BaseVulnerabilityAnalysis {

    /**
     * The lookup for classes, handed to the class graph lookup.
     */
    protected ClassLookupTable<String, String, String> classLookup;

    /**
     * Taken from the second value of getWorkingPath; when true, runAnalysis force-deletes the
     * working folder on both of its return paths.
     */
    private boolean deleteOnFinish;

    /**
     * The call graph analysis state.
     */
    protected AnalysisState2 callGraphCache = new AnalysisState2();

    /**
     * Replaced by a new ClassNameFilter each time prepareOutput runs, then handed through
     * analyzeAllSha1s to every ReachabilityFinder.findReachable call.
     */
    protected ClassNameFilter callGraphStore;

    /**
     * Vulnerability -> entry class -> paths.
     */
    protected Map<AnalysisLibVulnerability, Map<String, Set<Set<String>>>> vulnerabilityEntries = new HashMap<>();

    /**
     * Entry class -> paths, for entries whose call graph could not be built.
     */
    private Map<String, Set<Set<String>>> reachablePaths = new HashMap<>();

    /**
     * Set of sha1-s reachable from entry points
     */
    private Set<String> reachableSha1s = new HashSet<>();

    protected LibraryState libraryState = new LibraryState();

    /**
     * Whether the external tools are available.
     */
    protected boolean toolAvailable;

    protected Path inputPath;

    /**
     * Absolute path of the analyzed input.
     */
    private String analysisPathString;

    /**
     * Only passed on to reportWriter in persistState.
     */
    protected Path tempDirectory;

    /**
     * Only passed on to reportWriter in persistState.
     */
    protected Set<File> archiveFiles = new HashSet<>();

    protected String applicationName;

    /**
     * Passed to reportWriter in persistState together with applicationName.
     */
    protected ExporterFactory pathResolver;

    protected ReportWriter reportWriter;

    /**
     * The merged class graph: class -> referenced classes.
     */
    protected Map<String, Set<String>> classGraph = new HashMap<>();
    /**
     * Reset to an empty set at the start of each runAnalysis. It holds two kinds of dedup keys:
     * sha1 plus vulnerability id, and analyzed path plus the vulnerability's toString plus its
     * dependency classes.
     */
    private Set<String> visitedCves;
    /**
     * Keys join the analyzed path, the dependency classes, the artifact id and the vulnerability
     * id. A key is added only after a successful reachability search, and the set is not cleared
     * between runAnalysis calls on the same instance.
     */
    private Set<String> processedKeys = new HashSet<>();
    /**
     * Built in runAnalysis from all dependencies, not only the scoped ones. reportUnresolvedCve
     * and persistState read it, so both need runAnalysis to have run first.
     */
    private EntryClassMapper entryClassMapper;

    /**
     * These are the classes belonging to sha1-s.
     */
    Map<String, String> classToSha1 = new HashMap<>();

    @Override
    public boolean acceptsFile(File file) {
        // Rejects every file, whatever its contents.
        return false;
    }

    @Override
    protected boolean allowsSystemPath() {
        // Read by the dependency filter in runAnalysis; returning true lets that filter drop the
        // dependency that is the scanned archive itself.
        return true;
    }

    public AbstractArchiveAnalyzer(AnalysisConfig config, AgentContext context) {
        super(config, context);
        try {
            // If isAvailable throws URISyntaxException, toolAvailable keeps its default of false.
            toolAvailable = ToolAvailability.isAvailable();
        } catch (URISyntaxException e) {
            // leave the tools marked unavailable
        }
    }

    /**
     * Lombok's SneakyThrows lets checked exceptions from createNewFile, PrintWriter,
     * getCanonicalPath and forceDelete propagate without being declared. The order matters: entry
     * points first, then reachable sha1s, then filtering, rough analysis, restoring the elements,
     * precise analysis and writeResults.
     */
    @Override
    @SneakyThrows
    public final Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, VulnerabilityAnalysisResult.Status>>> runAnalysis(
            Collection<DependencyInfo> dependencies,
            String inputPathString,
            AnalysisVulnerabilityElements serverVulnerabilityElements,
            ExtractionListener extractionListener,
            Collection<DependencyInfo> allDependencies) {

        /* System path -> sha1 of each dependency. */
        final Map<Path, String> dependencyPaths = collectSystemPaths(dependencies);
        // The default getWorkingPath returns the input path unchanged with false; a subclass can
        // return a generated path that must later be deleted.
        Pair<Path, Boolean> workingPath = getWorkingPath(inputPathString, dependencyPaths, extractionListener);
        Path path = workingPath.first;
        File file = path.toFile();
        // The round trip through File and toAbsolutePath makes analysisPathString absolute, which
        // matters for the isSameSystemPath comparison in the dependency filter below.
        path = file.toPath().toAbsolutePath();

        analysisPathString = path.toString();
        deleteOnFinish = workingPath.second;

        // A path generated for the analysis must exist
        assert !deleteOnFinish || workingPath.first.toFile().exists();

        // Both folders must exist before buildEntryPointMap writes into the dot folder and the
        // PrintWriters below write into outDir.
        OsUtils.ensureDirectory(config.getDotFolder());
        OsUtils.ensureDirectory(config.outDir);

        // Clearing here stops sha1 and vulnerability keys from a previous call on the same
        // instance from skipping vulnerabilities in this run.
        this.visitedCves = new HashSet<>();

        progressListener.reportStep(this.config.keepDots, getThreadCount());
        // The clone is the set from which analyzeAllSha1s removes failed sha1s and which
        // writeResults receives. The original server elements stay intact for the restore step
        // after rough analysis.
        AnalysisVulnerabilityElements vulnerableComponents = serverVulnerabilityElements.getClone();

        loggerQueue.log(":start analysis");
        loggerQueue.safeLogInfo(serverVulnerabilityElements, ":server elements:");

        entryClassMapper = new EntryClassMapper(allDependencies);
        final Set<String> impreciseEntities;

        // Build entry points - reachable classes graph paths
        Map<AnalysisPhase, Set<String>> setOfEntryPoint = buildEntryPointMap(
                dependencies.stream()
                        .filter(d -> {
                            // Exclude target scanned path jar artifacts from project to analyse
                            if (d != null && StringUtils.isNotBlank(d.getSystemPath())) {
                                // A dependency is dropped only when its system path exists, system
                                // paths are allowed, and it resolves to the analyzed path. An
                                // IOException from the comparison keeps the dependency.
                                File depSystemPath = new File(d.getSystemPath());
                                try {
                                    if (depSystemPath.exists()
                                            && allowsSystemPath()
                                            // Exclude scanned project jar
                                            && isSameSystemPath(analysisPathString, d)) {
                                        return false;
                                    }
                                } catch (IOException e) {
                                    // keep the dependency
                                }
                            }
                            return true;
                        }).collect(Collectors.toList()), serverVulnerabilityElements, path.toFile().getCanonicalPath(),
                new File(config.getDotFolder()), callGraphCache, dependencyPaths);

        // These entities are later passed to runRoughAnalysis as the entry classes used to narrow
        // each vulnerability.
        impreciseEntities = collectImpreciseEntities(setOfEntryPoint);

        progressListener.reportStep(this.config.keepDots, getThreadCount());
        loggerQueue.safeLogInfo(impreciseEntities, ":getImpreciseReachableEntities :");

        progressListener.reportStep(this.config.keepDots, getThreadCount());

        // Filter dependencies to report
        reachableSha1s = collectReachableSha1s(setOfEntryPoint, dependencyPaths, copyDependencies(dependencies));

        loggerQueue.safeLogInfo(reachableSha1s, ":reachableSha1s:");

        // The default implementation ignores impreciseEntities and keeps only the sha1s that are
        // both reachable and owned by one of the scoped dependencies; subclasses may narrow
        // further.
        AnalysisVulnerabilityElements filteredComponents = filterElementsForEntries(dependencies, vulnerableComponents, reachableSha1s, impreciseEntities);

        loggerQueue.safeLogInfo(filteredComponents, ":vulnerableEntities:");
        progressListener.reportStep(this.config.keepDots, getThreadCount());

        // The content is the set's toString. PrintWriter truncates an existing file, so every run
        // replaces the previous output.
        String impreciseEntitiesFile = config.outDir + File.separator + "ImpreciseReachableEntities.json";
        File outFile = new File(impreciseEntitiesFile);
        if (!outFile.exists()) {
            outFile.createNewFile();
        }
        PrintWriter impreciseEntitiesOut = new PrintWriter(impreciseEntitiesFile);
        impreciseEntitiesOut.println(impreciseEntities);
        impreciseEntitiesOut.close();

        PrintWriter vulnerableEntitiesOut = new PrintWriter(config.outDir + File.separator + "vulnerableEntities.json");
        vulnerableEntitiesOut.println(filteredComponents);
        vulnerableEntitiesOut.close();

        // This is the identity by default. Its result is both the folder rough analysis reads and
        // the folder deleted when deleteOnFinish is set.
        final Path tempFolderPath = normalizePath(path);

        // Early exit: with no reachable vulnerable sha1 and an analysis level at most
        // DeepAnalysis, an empty result is returned with the current statuses, and both the
        // precise stage and writeResults are skipped. Higher levels carry on even when the set is
        // empty.
        if (filteredComponents.getSha1ToElements().isEmpty() && config.environment.level <= AnalysisType.DeepAnalysis.level) {
            if (deleteOnFinish) {
                FileUtils.forceDelete(tempFolderPath.toFile());
            }
            return new Pair<>(new GlobalVulnerabilityAnalysisResult(), elementStatuses);
        }
        metadata.startRoughAnalysis();

        loggerQueue.log(":Start rough analysis");
        // filteredComponents is passed as the elements to analyze, and runRoughAnalysis replaces
        // its map with one rebuilt from every server sha1. vulnerableComponents is the output set
        // that loses failed sha1s.
        Map<AnalysisLibVulnerability, List<String>> libraryResultsToEntries = runRoughAnalysis(serverVulnerabilityElements, tempFolderPath, vulnerableComponents,
                impreciseEntities, filteredComponents);
        loggerQueue.log(":End rough analysis");
        metadata.endRoughAnalysis();

        // Restore the server's unfiltered elements on the matching filtered vulnerabilities
        serverVulnerabilityElements.getSha1ToElements().entrySet().stream().filter(e -> filteredComponents.getSha1ToElements()
                .containsKey(e.getKey())).forEach(e -> {
            // After rough analysis this holds the entity-filtered vulnerabilities built for this
            // sha1; each one whose vulnerability id matches gets the server's full element set
            // back in place.
            final Collection<AnalysisLibVulnerability> filteredVulnerabilities = filteredComponents.getSha1ToElements().get(e.getKey());

            e.getValue().forEach(libraryVulnerability ->
                    filteredVulnerabilities.stream()
                            .filter(f -> f.getVulnerability().equals(libraryVulnerability.getVulnerability()))
                            .forEach(filteredVulnerability -> {
                                // The copy is taken before removeAll, so the elements survive even
                                // if both collections share their storage.
                                final Set<VulnerableElement> unfilteredElements =
                                        new HashSet<>(libraryVulnerability.getElements());
                                filteredVulnerability.removeAll();
                                filteredVulnerability.addElements(unfilteredElements);
                            })
            );

        });

        loggerQueue.safeLogInfo(libraryResultsToEntries, ":setOfEntryClass:");

        progressListener.reportStep(this.config.keepDots, getThreadCount());

        //Start precise analysis
        metadata.startPreciseAnalysis();
        loggerQueue.log(":Start precise analysis - libToEntries: " + libraryResultsToEntries.size());

        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();

        // values().size() equals the number of vulnerabilities, so the precise stage runs only
        // when rough analysis mapped at least one vulnerability to entries.
        if (libraryResultsToEntries.values().size() > 0) {
            // A one-element array lets the lambda in analyzeEntry's task update the progress
            // counter, which could not be done with a local float captured by a lambda.
            float[] currentStep = {0};
            int stepCount = libraryResultsToEntries.keySet().size();
            result = runPreciseAnalysis(libraryResultsToEntries, currentStep, stepCount);
            progressListener.reportStep(this.config.keepDots, getThreadCount());
            currentStep[0] = currentStep[0] + 1;
        }

        // This is written even when the precise stage did not run, in which case it holds an empty
        // result.
        PrintWriter out = new PrintWriter(config.outDir + File.separator + "paths.json");
        out.println(result.toString());
        out.close();

        progressListener.reportStep(this.config.keepDots, getThreadCount());
        loggerQueue.log(":End precise analysis");
        metadata.endPreciseAnalysis();

        // writeResults receives the clone from which sha1s with failed rough analysis were
        // removed.
        writeResults(dependencies, tempFolderPath, vulnerableComponents, result);

        if (deleteOnFinish) {
            FileUtils.forceDelete(tempFolderPath.toFile());
        }

        return new Pair<>(result, elementStatuses);
    }

    /**
     * This is a hook for subclasses; impreciseEntities is accepted but not used by this default.
     */
    protected AnalysisVulnerabilityElements filterElementsForEntries(Collection<DependencyInfo> dependencies, AnalysisVulnerabilityElements vulnerableComponents,
                                                                     Set<String> entries, Set<String> impreciseEntities) {
        return filterElementsBySha1s(dependencies, vulnerableComponents, entries);
    }

    /**
     * Groups the sha1s of the dependencies by artifact id.
     *
     * @param dependencies libraries to group.
     * @return artifact id -> sha1s
     */
    protected Map<String, Set<String>> copyDependencies(Collection<DependencyInfo> dependencies) {
        // Example: dependencies (a, s1), (a, s2), (b, s3) give {a: {s1, s2}, b: {s3}}. A null
        // artifact id becomes a null HashMap key, which HashMap accepts.
        Map<String, Set<String>> dependencyCopies = new HashMap<>();
        dependencies.forEach(d -> {
            dependencyCopies.putIfAbsent(d.getEuaArtifactId(), new HashSet<>());
            dependencyCopies.get(d.getEuaArtifactId()).add(d.getSha1());
        });
        return dependencyCopies;
    }

    /**
     * Collect reachable sha1s for each entry point
     *
     * @param setOfEntryPointClass entry points
     * @param dependencyPaths      system path -> sha1
     * @param allDependencies      artifact id -> sha1s
     * @return the sha1s of all entry points
     */
    protected Set<String> collectReachableSha1s(Map<AnalysisPhase, Set<String>> setOfEntryPointClass,
                                                Map<Path, String> dependencyPaths, Map<String, Set<String>> allDependencies) {
        // For each phase, the first dependency path in HashMap iteration order whose string ends
        // with the phase suffix decides the group. Every sha1 of that artifact group is then added
        // to the phase, and the break stops after that first match. Example: suffix "app.jar",
        // path /x/app.jar mapped to s1, group {s1, s2} gives the phase s1 and s2.
        for (AnalysisPhase phase : setOfEntryPointClass.keySet()) {
            String phaseSuffix = phase.getSuffix();
            for (Map.Entry<Path, String> pathToSha1 : dependencyPaths.entrySet()) {
                String moduleString = pathToSha1.getKey().toString();
                String moduleSha1 = pathToSha1.getValue();

                if (moduleString.endsWith(phaseSuffix)) {
                    addEntryToMatchingGroup(allDependencies, phase, moduleSha1);
                    break;
                }
            }
        }

        // The result is the union of every phase's sha1 set with nulls dropped, so it also
        // includes sha1s a phase already held before this method.
        return setOfEntryPointClass.keySet().stream()
                .map(AnalysisPhase::getSha1s)
                .flatMap(Collection::stream).filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Only the first group in iteration order that contains the sha1 is used. If no group contains
     * it, nothing is added, not even the sha1 itself.
     */
    protected static void addEntryToMatchingGroup(Map<String, Set<String>> allDependencies,
                                                  AnalysisPhase entry, String sha1) {
        for (Set<String> sha1GroupSet : allDependencies.values()) {
            if (sha1GroupSet.contains(sha1)) {
                sha1GroupSet.stream()
                        .filter(Objects::nonNull)
                        .forEach(entry::addSha1);
                return;
            }
        }
    }

    /**
     * Keeps the elements of the reachable sha1s that belong to the dependencies.
     *
     * @param existingAnalysisResult the results of an analysis to filter.
     */
    public AnalysisVulnerabilityElements filterElementsBySha1s(Collection<DependencyInfo> dependencies, AnalysisVulnerabilityElements existingAnalysisResult, Collection<String> reachableSha1s) {
        // The index is used only to test whether a sha1 belongs to a scoped dependency.
        Map<String, List<DependencyInfo>> sha1ToDeps = utils.indexBySha1(dependencies);
        Map<String, Collection<AnalysisLibVulnerability>> filteredSha1ToElements = new HashMap<>();
        for (Map.Entry<String, Collection<AnalysisLibVulnerability>> sha1Elements : existingAnalysisResult.getSha1ToElements().entrySet()) {
            String sha1 = sha1Elements.getKey();
            final Collection<AnalysisLibVulnerability> elements = sha1Elements.getValue();
            if (reachableSha1s.contains(sha1)
                    && sha1ToDeps.containsKey(sha1)) {
                // Map keys are unique, so putIfAbsent acts as put here, and the element collection
                // reference is kept as is.
                filteredSha1ToElements.putIfAbsent(sha1, elements);
            }
        }
        return new AnalysisVulnerabilityElements(filteredSha1ToElements);
    }

    /**
     * The stream filter keeps state, so the seen map records each system path string and only the
     * first dependency with that path is kept. Values come from logInvalidDependency, which gives
     * an empty string when a dependency has no sha1.
     */
    protected Map<Path, String> collectSystemPaths(Collection<DependencyInfo> scopedDependencies) {
        // keep only the first dependency of each system path
        Map<String, Boolean> seen = new ConcurrentHashMap<>();
        return scopedDependencies.stream().filter(d -> d.getSystemPath() != null)
                .filter(d -> seen.putIfAbsent(d.getSystemPath(), Boolean.TRUE) == null)
                .collect(Collectors.toMap(d -> Paths.get(d.getSystemPath()), this::logInvalidDependency));
    }

    /**
     * Identity hook; subclasses may map the working path to the folder that is analyzed and
     * deleted.
     */
    protected Path normalizePath(Path path) {
        return path;
    }

    /**
     * Runs the rough analysis.
     */
    @SuppressWarnings("unchecked")
    public Map<AnalysisLibVulnerability, List<String>> runRoughAnalysis(
            AnalysisVulnerabilityElements vulnerabilitiesFromServer,
            Path tempFolderPath,
            AnalysisVulnerabilityElements outputVulnerabilityElements,
            Set<String> setOfEntryClass,
            AnalysisVulnerabilityElements libVulnerabilityElements) {

        // Rough flow: create the class filter, rebuild the elements narrowed by entry classes,
        // search reachability per sha1, then turn the entry-class map into a
        // vulnerability-to-entries map.
        progressListener.reportStep(this.config.keepDots, getThreadCount());

        metadata.startRoughPreprocess();

        // This must run before analyzeAllSha1s because it creates the callGraphStore passed there.
        prepareOutput(vulnerabilitiesFromServer, tempFolderPath, setOfEntryClass);

        // Rebuild the elements of every sha1 from the server's vulnerabilities
        Map<String, Collection<AnalysisLibVulnerability>> preparedSha1ToElements = new HashMap<>();
        for (Map.Entry<String, Collection<AnalysisLibVulnerability>> sha1Elements : vulnerabilitiesFromServer.getSha1ToElements().entrySet()) {
            String sha1 = sha1Elements.getKey();
            Set<AnalysisLibVulnerability> prepared = new HashSet<>();
            for (AnalysisLibVulnerability vulnerability : sha1Elements.getValue()) {
                // Each server vulnerability is narrowed to the given entry classes; the Set drops
                // duplicates that compare equal.
                prepared.add(VulnerabilityResultMapper.filterByEntities(vulnerability, setOfEntryClass, getLogTag()));
            }
            preparedSha1ToElements.putIfAbsent(sha1, prepared);
        }
        // This replaces the caller's map, so after this call the passed elements cover every
        // server sha1, not only the reachable ones.
        libVulnerabilityElements.setSha1ToElements(preparedSha1ToElements);

        metadata.endRoughPreprocess();

        // This local map hides the field of the same name. It collects entry class to
        // vulnerabilities through addVulnerabilityToClasses.
        Map<String, Set<AnalysisLibVulnerability>> reachablePaths = new HashMap<>();

        Map<String, Integer> entriesByDepth = new HashMap<>();
        // canonicalPathOf wraps IOException in a RuntimeException, which stops the rough stage.
        String analyzedPath = canonicalPathOf(tempFolderPath);
        Map<String, Set<String>> reachableSha1sPaths = new HashMap<>();

        // The returned set of entry classes is not used here; the results travel through the
        // filled maps.
        analyzeAllSha1s(analyzedPath, libVulnerabilityElements, outputVulnerabilityElements, config.keepDots, callGraphCache,
                reachablePaths, callGraphStore, reachableSha1sPaths, entriesByDepth);

        return metadataRecorder.mapLibsToEntries(reachablePaths, reachableSha1sPaths, entriesByDepth);
    }

    private static String canonicalPathOf(Path tempFolderPath) {
        try {
            return tempFolderPath.toFile().getCanonicalPath();
        } catch (IOException e) {
            // The original IOException is kept as the cause.
            throw new RuntimeException("Failed getting canonical path for: " + tempFolderPath, e);
        }
    }

    protected abstract String getLogTag();

    /**
     * Runs rough analysis for all sha1s of the analyzed elements.
     *
     * @param analyzedPath                  the canonical path of the analysed path
     * @param analyzedVulnerabilityElements the elements to analyse
     * @param outputVulnerabilityElements   the elements from which failed sha1s are removed
     * @param keepDots                      passed to the progress listener
     * @param processed                     the sha1 of each archive, by file name
     * @param libsToEntries                 entry class -> vulnerabilities
     * @return the reachable entry classes
     */
    private Set<String> analyzeAllSha1s(final String analyzedPath,
                                        AnalysisVulnerabilityElements analyzedVulnerabilityElements,
                                        AnalysisVulnerabilityElements outputVulnerabilityElements,
                                        boolean keepDots, AnalysisState2 processed,
                                        Map<String, Set<AnalysisLibVulnerability>> libsToEntries,
                                        ClassNameFilter store, Map<String, Set<String>> sha1Paths,
                                        Map<String, Integer> entriesByDepth) {
        // stepNo counts finished sha1s for the progress percentage. After each sha1, any sha1 with
        // an excluded vulnerability is removed from the output elements. The returned set holds
        // the entry classes found by findReachable, not sha1s.
        final Set<String> validatedSha1s = new HashSet<>();
        float stepNo = 0;
        final Set<String> allSha1s = analyzedVulnerabilityElements.getSha1ToElements().keySet();
        for (String sha1 : allSha1s) {
            Set<AnalysisLibVulnerability> excluded = analyzeSha1(analyzedPath, analyzedVulnerabilityElements, keepDots, validatedSha1s,
                    sha1, processed, libsToEntries, stepNo, store, sha1Paths, entriesByDepth);
            stepNo += 1;
            // A single failed vulnerability removes the whole sha1 entry, including its other
            // vulnerabilities.
            removeVulnerableSha1s(outputVulnerabilityElements, excluded);
        }
        return validatedSha1s;
    }

    private Set<AnalysisLibVulnerability> analyzeSha1(final String analyzedPath,
                                               AnalysisVulnerabilityElements analyzedVulnerabilityElements,
                                               boolean keepDots, Set<String> validatedSha1s,
                                               String sha1, AnalysisState2 processed,
                                               Map<String, Set<AnalysisLibVulnerability>> libsToEntries,
                                               float stepNo, ClassNameFilter store, Map<String, Set<String>> sha1Paths,
                                               Map<String, Integer> entriesByDepth) {
        // Returns the vulnerabilities whose reachability search threw, so the caller can remove
        // their sha1s. Skipped vulnerabilities are not returned.
        final Set<AnalysisLibVulnerability> excluded = new HashSet<>();
        final Collection<AnalysisLibVulnerability> libraryVulnerabilities = analyzedVulnerabilityElements.getSha1ToElements().get(sha1);
        int current = 0;
        int totalCount = libraryVulnerabilities.size();
        for (AnalysisLibVulnerability vulnerability : libraryVulnerabilities) {
            current++;
            final CVE cve = new CVE(vulnerability.getVulnerability(), vulnerability.getSha1());
            metadata.startCveRough(cve);
            // Example: stepNo 1, current 2 of 4 vulnerabilities, 4 sha1s in total gives (1 + 0.5)
            // / 4 * 100 = 37.5 percent.
            double percentage = (stepNo + (double) current / totalCount) / analyzedVulnerabilityElements.getSha1ToElements().keySet().size() * 100;
            progressListener.reportStepDuration(keepDots, percentage, getThreadCount());
            // Vulnerabilities filed under a sha1 other than their own are skipped here, before any
            // other check.
            if (!vulnerability.getSha1().equals(sha1)) {
                metadata.endCveRough(cve);
                continue;
            }
            // The sha1 plus vulnerability id key stops the same vulnerability from being analyzed
            // twice in this run, even when it is listed under several sha1s.
            String key = vulnerability.getSha1() + vulnerability.getVulnerability();
            if (visitedCves.contains(key)) {
                metadata.endCveRough(cve);
                continue;
            }
            visitedCves.add(key);
            Set<String> dependencyClasses = collectDependencyClasses(vulnerability);
            // From here on, a continue inside the try still runs the finally block, so endCveRough
            // is called once per vulnerability. The checks above call it explicitly because they
            // sit outside the try.
            String artifactId = "";
            try {
                artifactId = vulnerability.getArtifactId();
                // A missing or empty artifact id skips the vulnerability without marking it
                // excluded.
                if (artifactId == null || "".equals(artifactId)) {
                    continue;
                }
                // processedKeys outlives a single runAnalysis call, so the same path, classes,
                // artifact and vulnerability are searched at most once per instance.
                String processedKey = analyzedPath + dependencyClasses.toString() + artifactId + vulnerability.getVulnerability();
                if (processedKeys.contains(processedKey)) {
                    continue;
                }
                Set<String> reachableClasses = null;
                try {
                    // The key is marked visited before the search starts, so a vulnerability whose
                    // search throws is not tried again in this run.
                    String classesKey = analyzedPath + vulnerability.toString() + dependencyClasses.toString();
                    if (visitedCves.contains(classesKey)) {
                        continue;
                    }
                    visitedCves.add(classesKey);
                    // getAnalysisConfig casts the configured analyzer, so a configuration of
                    // another type makes this throw and lands in the catch below.
                    int maxDepth = getAnalysisConfig().maxDepth;
                    final ReachabilityFinder analyzer =
                            new ReachabilityFinder(sha1Paths, entriesByDepth, maxDepth, 200000);
                    // The search starts from the archive's base name and targets the
                    // vulnerability's dependency classes; the dot folder is passed with a trailing
                    // separator.
                    reachableClasses = analyzer.findReachable(getArchiveBaseName(analyzedPath), dependencyClasses, config.getDotFolder() + File.separator,
                            processed, utils, store);
                    addVulnerabilityToClasses(libsToEntries, vulnerability, reachableClasses);
                    // Merging into the shared classGraph and classToSha1 must happen here, because
                    // reportUnresolvedCve later builds rough traces only from these merged maps.
                    mergeClassGraph(analyzer.getClassGraph());
                    this.classToSha1.putAll(analyzer.getClassToSha1());
                    validatedSha1s.addAll(reachableClasses);
                    // The processed key is recorded only after every earlier step succeeded, so a
                    // failed search does not block later attempts under a different classes key.
                    processedKeys.add(processedKey);
                    traceEntryClasses(reachableClasses, analyzer, dependencyClasses, vulnerability);
                } catch (Exception e) {
                    // A FAILURE status is recorded only when keepDots is set, but the
                    // vulnerability is excluded either way.
                    if (keepDots) {
                        String[] messages = new String[]{"can not find entryClass for CVE: " + vulnerability.getVulnerability(),
                                "can not find entryClass for sha1: " + vulnerability.getSha1(),
                                "can not file classes:" + dependencyClasses.toString(),
                                "can not file appath: " + analyzedPath,
                                "exception details: " + e.getMessage()};
                        loggerQueue.log(MessageCode.EUA115 + ": " + String.join(System.lineSeparator(), messages));
                        VulnerabilityResultMapper.putStatus(vulnerability.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE, vulnerability.getVulnerability(), elementStatuses);
                    }
                    excluded.add(vulnerability);
                    continue;
                }
            } catch (Exception inner) {
                // The outer catch handles failures outside the reachability search, such as
                // getArtifactId, and also anything thrown while handling the inner catch. It
                // excludes the vulnerability as well.
                loggerQueue.error(MessageCode.EUA160, "", ":" + inner.getMessage());
                inner.printStackTrace();
                excluded.add(vulnerability);
            } finally {
                metadata.endCveRough(cve);
            }
        }
        return excluded;
    }

    protected String getArchiveBaseName(String analyzedPath) {
        // Keeps the file name up to its first dot. Example: "/tmp/app-1.0.jar" gives "app-1"; a
        // name without a dot is returned whole, and a name starting with a dot gives an empty
        // string.
        return new File(analyzedPath).getName().replace(".", "__DOT__").split("__DOT__")[0];
    }

    private void traceEntryClasses(Set<String> targetClasses, ReachabilityFinder analyzer, Set<String> classes,
                                   AnalysisLibVulnerability vulnerability) {

        // Each entry class is traced over the finder's own graph, not the merged one, toward the
        // dependency classes. The paths set starts with one empty set that the search fills.
        for (String entryClass : targetClasses) {
            Set<Set<String>> paths = new HashSet<>();
            paths.add(new HashSet<>());
            List<String> path = new LinkedList<>();
            path.add(entryClass);
            collectPathsDfs(path, analyzer.getClassGraph(), classes, paths, new HashSet<>());
            recordEntryPaths(entryClass, flattenPaths(paths), vulnerability);
        }
    }

    protected void recordEntryPaths(String entryClass, Set<Set<String>> paths, AnalysisLibVulnerability vulnerability) {
        // Registering first creates the nested map and set, so the get chain below cannot return
        // null.
        registerEntry(entryClass, vulnerability);

        for (Set<String> path : paths) {
            // This changes the passed sets in place so that each path also contains its entry
            // class.
            path.add(entryClass);
        }

        vulnerabilityEntries.get(vulnerability).get(entryClass).addAll(paths);
    }

    protected final void registerEntry(String entryClass, AnalysisLibVulnerability vulnerability) {
        vulnerabilityEntries.putIfAbsent(vulnerability, new HashMap<>());
        vulnerabilityEntries.get(vulnerability).putIfAbsent(entryClass, new HashSet<>());
    }

    private static Set<Set<String>> flattenPaths(Set<Set<String>> paths) {
        // Returns exactly one set holding the union of every subpath, which may be empty;
        // individual paths are not kept apart.
        Set<Set<String>> result = new HashSet<>();
        Set<String> flattenPath = new HashSet<>();
        for (Set<String> subpath : paths) {
            flattenPath.addAll(subpath);
        }
        result.add(flattenPath);
        return result;
    }

    public void collectPathsDfs(List<String> path, Map<String, Set<String>> graph, Set<String> targets,
                                Set<Set<String>> paths, Set<String> marked) {
        // Precondition: paths is not empty, because every addition goes to the set its iterator
        // returns first. marked is shared across the recursion and never cleared, so each class is
        // expanded at most once per trace. Example: A to B, B to T, target T, start [A]: the call
        // on [A, B] sees T and adds T, A and B.
        String current = path.get(path.size() - 1);
        marked.add(current);
        Set<String> neighs = graph.getOrDefault(current, Collections.emptySet());
        for (String t : targets) {
            if (neighs.contains(t)) {
                paths.iterator().next().add(t);
                paths.iterator().next().addAll(path);
            }
            // The neighbor loop sits inside the target loop, so later targets revisit the same
            // neighbors; once marked, those only reach the else branch. With no targets nothing is
            // traversed.
            for (String s : neighs) {
                if (!marked.contains(s)) {
                    path.add(s);
                    collectPathsDfs(path, graph, targets, paths, marked);
                    path.remove(s);
                } else {
                    // When a visited neighbor already lies on a collected path, the current path
                    // leads to that path and is joined to the collected set as well.
                    if (paths.iterator().next().contains(s))
                        paths.iterator().next().addAll(path);
                }
            }
        }
    }

    /**
     * Each element name is cut at its first colon, for example "com.x.Foo:bar" becomes
     * "com.x.Foo"; duplicates merge in the set.
     */
    protected Set<String> collectDependencyClasses(AnalysisLibVulnerability vulnerability) {
        Set<String> classes = new HashSet<>();
        for (VulnerableElement elem : vulnerability.getElements()) {
            String className = elem.getElement();
            // Keep the part before ':'
            className = elem.getElement().contains(":") ? elem.getElement().split(":")[0] : className;
            classes.add(className);
        }
        return classes;
    }

    private static void removeVulnerableSha1s(AnalysisVulnerabilityElements vulnerabilities,
                                              Set<AnalysisLibVulnerability> invalidVulnerabilities) {
        // The whole sha1 entry is removed, not only the failed vulnerability.
        for (AnalysisLibVulnerability vulnerability : invalidVulnerabilities) {
            String sha1 = vulnerability.getSha1();
            vulnerabilities.getSha1ToElements().remove(sha1);
        }
    }

    private static void addVulnerabilityToClasses(Map<String, Set<AnalysisLibVulnerability>> libsToEntries,
                                                  AnalysisLibVulnerability vulnerability,
                                                  Set<String> reachableClasses) {
        // Builds the entry class to vulnerabilities index that mapLibsToEntries later turns
        // around.
        for (String className : reachableClasses) {
            if (!libsToEntries.containsKey(className)) {
                libsToEntries.put(className, Sets.newHashSet(vulnerability));
            } else {
                libsToEntries.get(className).add(vulnerability);
            }
        }
    }

    protected final void mergeClassGraph(Map<String, Set<String>> classGraph) {
        // Edges are unioned, so repeated searches only add referenced classes and never remove
        // any.
        for (Map.Entry<String, Set<String>> stringSetEntry : classGraph.entrySet()) {
            String className = stringSetEntry.getKey();
            Set<String> deps = stringSetEntry.getValue();
            if (!this.classGraph.containsKey(className)) {
                this.classGraph.put(className, new HashSet<>());
            }
            this.classGraph.get(className).addAll(deps);
        }
    }

    protected final JarAnalysisConfig getAnalysisConfig() {
        // Throws ClassCastException if the configured analyzer is not a JarAnalysisConfig.
        return (JarAnalysisConfig) this.config.getAnalyzer();
    }

    /**
     * Builds and collects the map
     *
     * @param dependencies                   dependencies to analyse
     * @param analysisResult                 server-side libraries/elements
     * @param archiveFilePath                canonical path of the analysed input
     * @param outputFolder                   the dot folder
     * @param archiveSha1s                   the sha1 of each archive, by file name
     * @param dependencyPathToSha1Collection system path -> sha1
     * @return entry points -> classes
     */
    protected abstract Map<AnalysisPhase, Set<String>> buildEntryPointMap(List<DependencyInfo> dependencies,
                                                                          AnalysisVulnerabilityElements analysisResult,
                                                                          String archiveFilePath,
                                                                          File outputFolder,
                                                                          AnalysisState2 archiveSha1s,
                                                                          Map<Path, String> dependencyPathToSha1Collection);

    /**
     * Finalize results or perform other actions when the 'normal' analysis has finished.
     *
     * @param dependencies             the analysed dependencies
     * @param inputPath                the analysed path
     * @param libVulnerabilityElements the vulnerable elements
     * @param result                   the analysis result
     */
    protected abstract void writeResults(Collection<DependencyInfo> dependencies, Path inputPath, AnalysisVulnerabilityElements libVulnerabilityElements,
                                         GlobalVulnerabilityAnalysisResult result);

    /**
     * Returns the path to analyse and whether it should be deleted after the analysis.
     *
     * @param globalInputPath the input path
     * @param dependencyPaths system path -> sha1
     * @param listener        the extraction listener
     * @return the path, and false
     */
    public Pair<Path, Boolean> getWorkingPath(String globalInputPath, Map<Path, String> dependencyPaths, ExtractionListener listener) {
        // The default analyzes the input path in place and never asks for it to be deleted.
        return new Pair<>(Paths.get(globalInputPath), Boolean.FALSE);
    }

    /**
     * Hands the server-provided elements and the element statuses to the metadata recorder.
     *
     * @param serverResult The server-provided list of vulnerable elements and their sha1s.
     */
    @Override
    public final void saveElements(AnalysisVulnerabilityElements serverResult) {
        // Passes this analyzer's element statuses and configured language along with the server
        // elements.
        metadataRecorder.processElements(serverResult, elementStatuses, config.language);
    }

    /**
     * Collects the entry points through the result collector.
     *
     * @param archiveSha1s
     * @param lastAnalysisTime
     * @param dependencyPaths
     * @return
     */
    public Map<AnalysisPhase, Set<String>> findEntryPoints(AnalysisState2 archiveSha1s, final String lastAnalysisTime,
                                                           Map<Path, String> dependencyPaths) {
        return ResultCollector.collectEntries(lastAnalysisTime, archiveSha1s, dependencyPaths);
    }

    @Override
    protected List<String> getSystemPaths(DependencyInfo d) {
        // Returns every non-empty module path of the dependency, in the order of the map's values.
        return d.getDependencyModulesToPaths().values().stream()
                .filter(s -> !Strings.isNullOrEmpty(s)).collect(Collectors.toList());
    }

    @Override
    public int getThreadCount() {
        // A fixed value, passed with every progress report.
        return 5;
    }

    @Override
    public boolean isRoughOnly() {
        return false;
    }

    /**
     * @return the dot folder of the configuration.
     */
    protected final String getAnalysisPathString() {
        return config.getDotFolder();
    }

    /**
     * Appends the rough traces of the first entries to the result and logs the message.
     *
     * @param result
     * @param vulnerability
     * @param targets
     * @param message
     */
    public final void reportUnresolvedCve(GlobalVulnerabilityAnalysisResult result, AnalysisLibVulnerability vulnerability, List<String> targets, String message) {
        // count counts traces added, not targets, so the loop ends once at least 10 traces exist
        // or targets run out. One target can push it past 10, and a map is appended even for a
        // target that produced no trace.
        if (targets != null) {
            int count = 0;
            Iterator<String> iterator = targets.iterator();
            while (iterator.hasNext() && count < 10) { // stop after 10 traces
                String entry = iterator.next();
                Map<String, Collection<AnalysisVulnerableElement>> elementsMap = new HashMap<>();
                elementsMap.put(vulnerability.getSha1(), new HashSet<>());
                vulnerability.getElements().forEach(vulnerableElement -> {
                    // Simplify vulnerable elements name into shorter notation
                    String simpleClassName = stripVersion(vulnerableElement.getElement());
                    List<String> path;
                    // A new lookup over the merged classGraph is built for every element; a null
                    // result means no path from the entry to that class, and no trace is added.
                    if ((path = createClassGraphLookup().lookup(entry, simpleClassName)) != null) {
                        AnalysisVulnerableElement ve = new AnalysisVulnerableElement(entryClassMapper.mapEntryClass(stripVersion(vulnerableElement.getElement())));
                        AnalysisVulnerabilityTrace trace = new AnalysisVulnerabilityTrace(vulnerability.getVulnerability());
                        // The lookup path is walked backwards, so the trace lists the last class
                        // of the path first and the entry last. Classes missing from classToSha1
                        // get a null sha1, and the line is always -1.
                        for (int n = path.size(); n > 0; n--) {
                            String className = path.get(n - 1);
                            AnalysisCodeInvocation newInv = new AnalysisCodeInvocation(classToSha1.get(className), className, className, -1);
                            trace.add(newInv);
                        }
                        ve.getVulnerableTraces().add(trace);
                        elementsMap.get(vulnerability.getSha1()).add(ve);
                        metadata.incrementRoughTraces(new CVE(vulnerability.getVulnerability(), vulnerability.getSha1()));
                    }
                });
                result.append(elementsMap);
                // Adds the number of traces stored under this vulnerability's sha1 after this
                // target.
                count += elementsMap.get(vulnerability.getSha1()).stream().map(AnalysisVulnerableElement::getVulnerableTraces).mapToInt(Collection::size).sum();
            }
        }
        loggerQueue.log(MessageCode.EUA115 + ": " + message);
    }

    public final String buildSystemPathMap(Collection<DependencyInfo> dependencies) {
        Map<String, List<DependencyInfo>> map = utils.indexByPath(dependencies);
        // The progress step is reported before the map is serialized.
        progressListener.reportStep(this.config.keepDots, getThreadCount());
        return Utils.serializeMap(map);
    }

    /**
     * Returns the sha1 of the dependency, or an empty string if it has none.
     *
     * @param d
     * @return
     */
    public String logInvalidDependency(DependencyInfo d) {
        // An empty string stands for a missing sha1 so that the map built in collectSystemPaths
        // always gets a value.
        if (d.getSha1() == null) {
            loggerQueue.log("Dependency without sha1, " + d.getArtifactId());
            return "";
        }
        return d.getSha1();
    }

    /**
     * Creates a lookup over the merged class graph.
     *
     * @return
     */
    protected ClassGraphLookup<String> createClassGraphLookup() {
        // classGraph::get returns null for a class with no recorded edges; the lookup also gets
        // the shared classLookup field.
        ClassGraphLookup<String> result = new ClassGraphLookup<>(classGraph::get);
        result.classLookup = classLookup;
        return result;
    }

    protected String stripVersion(String element) {
        // Same cut as collectDependencyClasses: "a.B:1.2" becomes "a.B", and a name without a
        // colon is returned unchanged.
        if (element.contains(":"))
            return element.substring(0, element.indexOf(":"));
        return element;
    }

    public void prepareOutput(AnalysisVulnerabilityElements vulnerabilityElements, Path path, Collection<String> dependencies) {
        // The default ignores its arguments and only gives each rough stage a fresh class filter.
        this.callGraphStore = new ClassNameFilter();
    }

    private GlobalVulnerabilityAnalysisResult runPreciseAnalysis(Map<AnalysisLibVulnerability, List<String>> libraryResultsToEntries,
                                                                 float[] currentStep, int stepCount) {
        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        // Precise work runs only at DeepAnalysis level or above. Rough traces are added when the
        // environment is RoughAnalysis, or when the vulnerability stayed unresolved after an entry
        // threw.
        for (AnalysisLibVulnerability vulnerability : libraryResultsToEntries.keySet()) {
            boolean resolved = false;
            boolean failed = false;
            List<String> targets = libraryResultsToEntries.get(vulnerability);
            if (config.environment.level >= AnalysisType.DeepAnalysis.level) {
                CVE cve = new CVE(vulnerability.getVulnerability(), vulnerability.getSha1());
                metadata.startCvePrecise(cve);

                CveAnalysisResult r = analyzeCveEntries(currentStep, stepCount, vulnerability, libraryResultsToEntries, targets);

                mergeResults(result, r.result);
                failed = r.failed;
                resolved = r.resolved;
                metadata.endCvePrecise(cve);
                if (resolved) {
                    metadata.incrementPreciseTraces(cve);
                }
            }

            // An unresolved vulnerability whose entries all returned false, or which hit only
            // OutOfMemoryError, leaves failed false and gets no rough traces.
            if (config.environment.equals(AnalysisType.RoughAnalysis) || (!resolved && failed)) {
                reportUnresolvedCve(result, vulnerability, targets, "EUA: can not build call graph for:" + targets);
            }
        }
        return result;
    }

    private static void mergeResults(GlobalVulnerabilityAnalysisResult result, GlobalVulnerabilityAnalysisResult other) {
        // Per sha1, the other result's elements are added to this result's set, creating the set
        // when the sha1 is new.
        other.getSha1ToVulnerableElements().keySet().stream().forEach(sha1 -> {
            if (!result.getSha1ToVulnerableElements().containsKey(sha1)) {
                result.getSha1ToVulnerableElements().put(sha1, new HashSet<>());
            }
            result.getSha1ToVulnerableElements().get(sha1).addAll(other.getSha1ToVulnerableElements().get(sha1));
        });
    }

    /**
     * Filter imprecise entities
     *
     * @param sha1ToEntryPointMap
     * @return
     */
    protected abstract Set<String> collectImpreciseEntities(Map<AnalysisPhase, Set<String>> sha1ToEntryPointMap);

    private CveAnalysisResult analyzeCveEntries(float[] currentStep, int stepCount, AnalysisLibVulnerability vulnerability,
                                                Map<AnalysisLibVulnerability, List<String>> libsToEntries, List<String> libEntries) {
        // Entries are tried one at a time: each is submitted to the pool and awaited with the
        // configured timeout. The first entry that returns true ends the loop. An entry returning
        // false is dropped from libEntries, and an entry that throws marks failed and keeps its
        // rough paths.
        Set<String> failedEntries = new HashSet<>();
        boolean resolved = false;
        boolean failed = false;
        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        if (config.environment.level >= AnalysisType.DeepAnalysis.level && libEntries != null && libEntries.size() > 0) {
            Long startTime = Instant.now().toEpochMilli();
            ExecutorService pool = Executors.newCachedThreadPool();
            for (String entry : libEntries) {
                loggerQueue.safeLogInfo("", "-------------:work on entry :" + entry + " ," + vulnerability.getVulnerability());
                Future<Boolean> future = null;
                try {
                    // Called before every entry with the same start time and the configured limit.
                    metadataRecorder.reportCallGraphFailure(libsToEntries, vulnerability, startTime, getAnalysisConfig().limit);

                    future = pool.submit(() -> {
                        // Progress rises by 1/n per entry, for example 0.25 for each of four
                        // entries, and runs on the pool thread while the caller waits on get.
                        currentStep[0] += 1 / ((float) libEntries.size());
                        Pair<GlobalVulnerabilityAnalysisResult, Boolean> r = analyzeEntry(vulnerability, stepCount, currentStep[0], entry);
                        mergeResults(result, r.first);
                        return r.second;
                    });

                    // resolved is overwritten for each entry, so after the loop it holds the
                    // outcome of the last entry tried.
                    resolved = future.get(this.getAnalysisConfig().timeout, TimeUnit.MILLISECONDS);
                    if (!resolved) {
                        failedEntries.add(entry);
                        continue;
                    }
                } catch (Exception inner) {
                    // Only timeouts cancel the task. future is not null here, because a
                    // TimeoutException can only come from get, after submit returned.
                    if (inner instanceof TimeoutException) {
                        // cancel the timed-out task
                        cancelFuture(future);
                    }
                    logCallGraphFailure(vulnerability, entry, inner);
                    failed = true;
                    // Keeps the rough-analysis paths of an entry whose call graph failed. This
                    // relies on vulnerabilityEntries holding vulnerability and entry.
                    Set<Set<String>> paths = vulnerabilityEntries.get(vulnerability).get(entry);
                    // These paths reach persistState through the reachablePaths field, separate
                    // from the local map used in runRoughAnalysis.
                    reachablePaths.putIfAbsent(entry, new HashSet<>());
                    reachablePaths.get(entry).addAll(paths);
                    continue;
                } catch (OutOfMemoryError mem) {
                    logCallGraphFailure(vulnerability, entry, mem);
                    System.gc();
                    continue;
                }
                // the first resolved entry ends the search
                break;
            }
            // The pool is shut down once per vulnerability, after the last entry is tried.
            shutdownPool(pool, vulnerability.getVulnerability());
        }
        // This changes the list held in libraryResultsToEntries, so reportUnresolvedCve later sees
        // only entries that did not return false.
        libEntries.removeAll(failedEntries);
        return new CveAnalysisResult(resolved, failed, result);
    }

    protected void cancelFuture(Future<Boolean> future) {
        // Passing true interrupts the task if it is still running.
        future.cancel(true);
    }

    protected void shutdownPool(ExecutorService pool, String cve) {
        // shutdownNow interrupts running tasks; the wait is capped at 1000 milliseconds, and a
        // pool that is still running is only logged.
        pool.shutdownNow();
        try {
            pool.awaitTermination(1000, TimeUnit.MILLISECONDS);
            if (!pool.isTerminated()) {
                loggerQueue.safeLogInfo("", "Can't terminate thread pool :" + cve);
            }
        } catch (InterruptedException e) {
            loggerQueue.safeLogInfo("", "Can't terminate thread pool :" + cve);
        }
    }

    private void logCallGraphFailure(AnalysisLibVulnerability vulnerability, String entry, Throwable inner) {
        // The message joins the entry, the exception class and message, and the vulnerability id
        // on separate lines.
        String[] messages = new String[]{"Can not build call graph for: " + entry +
                " Exception:" + inner.getClass().getName() + ":" + inner.getMessage(),
                "CVE: " + vulnerability.getVulnerability()};
        loggerQueue.log(MessageCode.EUA110 + ": " + String.join(System.lineSeparator(), messages));
    }

    /**
     * Returns the partial result for one entry and whether it resolved the vulnerability; it runs
     * on a pool thread under a timeout.
     */
    protected abstract Pair<GlobalVulnerabilityAnalysisResult, Boolean> analyzeEntry(AnalysisLibVulnerability vulnerability, int stepCount, float currentStep, String entry);

    protected final void persistState() {
        // Hands all accumulated state to the report writer, so it needs runAnalysis to have set
        // analysisPathString and entryClassMapper first.
        reportWriter.write(
                progressListener,
                config.keepDots,
                analysisPathString, vulnerabilityEntries,
                pathResolver,
                applicationName, archiveFiles,
                getThreadCount(),
                tempDirectory,
                reachablePaths,
                entryClassMapper,
                metadata);
    }
}
