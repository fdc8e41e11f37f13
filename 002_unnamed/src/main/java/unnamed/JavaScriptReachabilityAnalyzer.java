/*
 * Decides, for each library vulnerability that lists code elements, whether a Node.js application
 * can reach those elements, and records call traces or a fallback rough result. analyze first
 * rewrites dependency system paths to matching copies in outer node_modules folders, then lists
 * every dependency path from a top-level dependency to a library whose artifactId matches the
 * vulnerability. For each path, analyzeVulnerability collects the vulnerable files reachable
 * through the path's modules. It then builds call graphs from application entry points under time
 * limits and searches them for paths to each vulnerable element. buildVulnerabilityTraces turns
 * the paths it finds into code invocations; when no path is found and a graph failed, timed out or
 * an entry point was skipped, a rough trace is marked instead. The timedOut, callGraphFailed and
 * elementMissing flags are reset for each vulnerability, while failedTraces, the static
 * CallGraphRegistry and elementStatuses carry across the whole run.
 */
package unnamed;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.net.URI;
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
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jgrapht.io.ImportException;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.InvocationType;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.analysis.call.graph.ast.reachability.Element;
import lorlerix.analysis.call.graph.ast.reachability.NameGetter;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.analysis.vulnerabilities.path.finder.LineNumberElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisCodeInvocation;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerableJavaScriptElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public final class JavaScriptReachabilityAnalyzer extends BaseVulnerabilityAnalysis {
    /**
     * Shared logger queue instance, assigned in the static initializer at the end of the class
     * together with the fallback file resolver.
     */
    static final LoggerQueueSingleton logger;
    /**
     * Builds call graphs under a time limit; after each build its hasMissingTargets flag is folded
     * into callGraphFailed.
     */
    private final CallGraphBuilder traceBuilder;
    /**
     * Expands a set of vulnerable files into the set of files reachable through the given source
     * modules.
     */
    private final PathRelativizer moduleResolver;
    /**
     * Parse error keys already logged, so recordParseErrors reports each key only once for the
     * lifetime of this analyzer.
     */
    private final Set<String> reportedParseErrors;
    /**
     * Set by resolveElementFile when a vulnerable element's file cannot be found; while set, the
     * EUA110 message in analyzeVulnerability's catch is suppressed. Reset at the start of each
     * vulnerability.
     */
    private boolean elementMissing;
    /**
     * Assigned in analyze and used by resolveMainFile as the base for relativizing module
     * directories, so resolveMainFile must not run before analyze sets it.
     */
    File appPath;
    /**
     * Set when any call graph build fails or reports missing targets; without a complete path it
     * causes a rough trace to be marked for the vulnerability.
     */
    private boolean callGraphFailed;
    /**
     * Set by getVulnerableReachableFiles on timeout or when the call graph registry is non-empty
     * afterwards; it leads to a FAILURE status when no complete path is found.
     */
    private boolean timedOut;

    /**
     * Passes this analyzer to CallGraphBuilder, so the builder shares this instance's config and
     * metadata recorder.
     */
    public JavaScriptReachabilityAnalyzer(AnalysisConfig config, AgentContext context) {
        super(config, context);
        this.traceBuilder = new CallGraphBuilder(this.config, this.metadataRecorder, this);
        this.moduleResolver = new PathRelativizer();
        this.reportedParseErrors = new HashSet();
    }


        /**
         * True for any file whose name ends in package.json, or for a directory that directly
         * contains a package.json.
         */
        @Override
    public final boolean isManifestFile(File file) {
        return file.getName().endsWith("package.json")
                || (file.isDirectory() && Paths.get(file.getPath(), "package.json").toFile().exists());
    }

    /**
     * Runs the whole analysis and returns the traces paired with the per-sha1 element statuses;
     * any Throwable, checked or not, is rethrown unchanged through sneakyThrow rather than
     * wrapped.
     */
    @Override
    public final Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, VulnerabilityAnalysisResult.Status>>> analyze(
            final Collection<DependencyInfo> resultDependencies, String appPath, final AnalysisVulnerabilityElements elements,
            ExtractionListener listener, final Collection<DependencyInfo> dependencies) {
        try {
            // Stored in the inherited field that buildDependencyPaths walks to enumerate
            // dependency paths.
            this.dependencies = dependencies;

            // Paths are normalized before dependency paths are built, so every later comparison of
            // system paths uses the rewritten locations.
            normalizeSystemPaths(new File(appPath), dependencies);
            logger.safeLogInfo(resultDependencies, ": dependencies without conflicts In SystemPath:", new DependencyLogSerializer());
            // prepare
            final Path astModule = new ModuleLocator().locate(config.outDir, logger, "js", "",
                    config.outDir, s -> s.contains("NodeJsJavaScriptAST")).resolve("NodeJsJavaScriptAST");

            logger.log(":start analysis");
            File f = new File(appPath);

            // If appPath names a file such as package.json, its parent directory becomes the
            // application directory.
            File appDir = new File(f.getAbsolutePath());
            if(!appDir.isDirectory()) {
                appDir = appDir.getParentFile();
            }
            // Static field, so the application directory is visible to resolver code outside this
            // instance for the rest of the run.
            ResolverUtils.applicationDirectory = appDir;

            logger.log(" appdir: " + appDir);
            logger.log(" app: " + f);

            final GlobalVulnerabilityAnalysisResult globalVulnerabilityTraces = new GlobalVulnerabilityAnalysisResult();

            // build paths of vulnerable elements to root dependency
            final Map<AnalysisLibVulnerability, List<List<DependencyInfo>>> vulnerableSystemPaths = buildDependencyPaths(elements);
            // Copied into a HashSet, so vulnerabilities are processed in no defined order.
            Set<AnalysisLibVulnerability> vulnerabilities =
                    new HashSet<>(vulnerableSystemPaths.keySet());
            logger.infoInNewFile(vulnerableSystemPaths, "vulnerableDepInfos.json", new DependencyLogSerializer());
            this.appPath = new File(appPath);
            // Only vulnerabilities with elements are counted, and progress is incremented before
            // each one, so the percentage ends at 100; for example, with 4 such vulnerabilities it
            // reports 25, 50, 75 and 100.
            long progressCount = vulnerabilities.stream().filter(this::hasCodeInvocations).count();
            double progress = 0;
            // Maps an entry-point file to the files of traces that failed with a recoverable
            // error; shared across all vulnerabilities of this run so later traces similar to a
            // failure are skipped.
            Map<File, Set<File>> failedTraces = new HashMap<>();

            for (AnalysisLibVulnerability vulnerability : vulnerabilities) {
                if (hasCodeInvocations(vulnerability)) {
                    progress++;

                    analyzeVulnerability(
                            appPath, appDir, globalVulnerabilityTraces, vulnerableSystemPaths.get(vulnerability),
                            vulnerability, progressCount, progress, failedTraces);
                }
            }

            // Call graphs are cleared after all vulnerabilities so none are kept past this run;
            // the AST module directory is deleted, if it was extracted, unless keepDots is set.
            CallGraphRegistry.callGraphs.clear();
            // The AST module directory is only a deletion candidate when ModuleLocator extracted
            // the js module.
            Path cleanupDir = ModuleLocator.extracts("js") ? astModule : null;
            if (!config.keepDots && cleanupDir != null && cleanupDir.toFile().exists()) {
                FileUtils.forceDelete(cleanupDir.toFile());
            }

            // Applied once to every collected trace after all vulnerabilities, so invocations
            // stored in reverse end up in application-first order.
            globalVulnerabilityTraces.getAllTraces().forEach(this::reverseInvocations);
            progressListener.reportStep(config.keepDots, 10);
            return new Pair<>(globalVulnerabilityTraces, this.elementStatuses);
        } catch (Throwable thrown) {
            // sneakyThrow never returns; the throw statement only satisfies the compiler.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Vulnerabilities without elements are skipped entirely by analyze, so they receive neither a
     * trace nor a status from this class.
     */
    private boolean hasCodeInvocations(AnalysisLibVulnerability vulnerability){
        return vulnerability.getElements().size() != 0;
    }

    /**
     * Tries each dependency path of one vulnerability in turn until one yields a complete call
     * path, the queue runs out, or a timeout or out-of-memory failure stops further traces;
     * afterwards it falls back to a rough trace when nothing was found and something failed.
     */
    private void analyzeVulnerability(
            final String appPath, File appDir, final GlobalVulnerabilityAnalysisResult globalVulnerabilityTraces,
            final List<List<DependencyInfo>> tracesToAnalyze, final AnalysisLibVulnerability vulnerability, final long progressCount,
            double progress, final Map<File, Set<File>> failedTraces) {
        // Relativizer state is reset per vulnerability.
        PathRelativizer.reset();

        // Start time shared by all traces and dependencies of this vulnerability; checkTimeout
        // measures the configured limit against it.
        Long startTime = Instant.now().toEpochMilli();
        boolean hasCompletePath = false;
        boolean skippedEntryPoint = false;
        boolean reachableFail = false;
        int triedTraces = 0;
        logger.safeLogInfo(vulnerability, "-------------:work on  :");
        logger.safeLogInfo(tracesToAnalyze, "    VIA: lists of vulnerable vulnerableDependencyInfos traces:", new DependencyLogSerializer());

        // Traces are taken in the order buildDependencyPaths produced them.
        Queue<List<DependencyInfo>> tracesQueue = new LinkedList<>(tracesToAnalyze);

        // Clearing the registry here means that a non-empty registry after the reachable-file
        // query reflects only work done for this vulnerability.
        CallGraphRegistry.callGraphs.clear();
        callGraphFailed = false;
        timedOut = false;
        elementMissing = false;
        while (!reachableFail && !tracesQueue.isEmpty()) {
            // The attempt counter is passed to the call graph builder with each build.
            triedTraces++;
            final List<DependencyInfo> trace = tracesQueue.poll();
            try {
                logger.safeLogInfo(trace, "    VIA: trace of vulnerable DependencyInfos:", new DependencyLogSerializer());

                // collect all vulnerable files
                final Set<File> filesInvolvedInTrace = getVulnerableReachableFiles(appPath, globalVulnerabilityTraces, vulnerability, trace);
                logger.safeLogInfo(filesInvolvedInTrace, "    VIA:filesInvolvedInTrace:");
                // Only entries in this trace whose sha1 equals the vulnerability's count as
                // vulnerable; entries without a sha1 are ignored.
                final List<DependencyInfo> vulnerableDependencies = trace.stream().filter(dep -> dep.getSha1() != null).filter(dep -> dep.getSha1().equals(vulnerability.getSha1())).collect(Collectors.toList());
                // The trace is skipped unless a main file of one of the trace's dependencies lies
                // under a vulnerable dependency's directory and at least one reachable file was
                // found.
                if (!containsDependencyPath(appDir, collectMainFiles(trace), vulnerableDependencies)
                        || filesInvolvedInTrace == null || filesInvolvedInTrace.size() == 0) {
                    continue;
                }

                // Keeps files inside the project and outside node_modules; with appPath /app,
                // /app/src/a.js gives src/a.js and is kept, while /app/node_modules/x/i.js and
                // /lib/b.js (giving ../lib/b.js) are dropped.
                Set<File> relativeProjectFilesFit = filesInvolvedInTrace.stream().filter(file -> {
                    String relativePath = PathRelativizer.relativize(new File(appPath), file);
                    return !relativePath.startsWith("..") && !relativePath.contains("node_modules");
                }).collect(Collectors.toSet());
                List<File> mainCandidates;
                // Project files become entry points, with the project's main file appended last
                // unless already present; a missing main file logs EUA250 and throws.
                if (relativeProjectFilesFit.size() > 0) {
                    // the project's main file is analyzed as an entry point too
                    LinkedList<File> candidates = Lists.newLinkedList(relativeProjectFilesFit);
                    File mainFile = resolveMainFile(appPath);
                    if (mainFile == null || !mainFile.exists()) {
                        LoggerQueueSingleton.getInstance().error(MessageCode.EUA250, appPath, "");
                        throw new AnalysisException("VIA: project:" + appPath + "does not have main file");
                    }
                    if (!relativeProjectFilesFit.contains(mainFile)) {
                        candidates.addLast(mainFile);
                    }
                    mainCandidates = candidates;
                } else {
                    // The set is empty in this branch, so no entry points remain and this trace
                    // builds no call graph.
                    mainCandidates = Lists.newLinkedList(relativeProjectFilesFit);
                }
                // Candidates that no longer exist on disk are dropped.
                List<File> mains = mainCandidates.stream().filter(File::exists).collect(Collectors.toList());
                logger.safeLogInfo(relativeProjectFilesFit, "    VIA:mains:");

                for (File main : mains) {
                    boolean similarToFailedTrace = false;
                    if (failedTraces.containsKey(main)) {
                        Set<File> potentialFailTrace = failedTraces.get(main);
                        // Similarity is checked in both directions: first the share of this
                        // trace's files that are in the failed set, then, passing that result in,
                        // the share of the failed set found in this trace; either ratio at or
                        // above 0.6 marks it similar.
                        similarToFailedTrace = isSimilarToFailedTrace(potentialFailTrace,
                                isSimilarToFailedTrace(filesInvolvedInTrace, false, potentialFailTrace), filesInvolvedInTrace);
                    }

                    // A skipped entry point later forces a rough trace if no complete path is
                    // found.
                    if (failedTraces.containsKey(main) && similarToFailedTrace) {
                        skippedEntryPoint = true;
                        continue;
                    }
                    logger.log("      :currentMain :" + main.getCanonicalPath());
                    // A null graph means no graph was built for this entry point, so the next one
                    // is tried.
                    final CallGraph callGraph = traceBuilder.buildCallGraphWithTimeout(appPath, globalVulnerabilityTraces, vulnerability, triedTraces, filesInvolvedInTrace, main, failedTraces);
                    if (callGraph == null) {
                        continue;
                    }
                    callGraphFailed |= traceBuilder.hasMissingTargets;
                    // Element name to whether its file was resolved; filled by buildPathsForMain
                    // and read by reportUnresolvedElements for this entry point.
                    Map<String, Boolean> vulnerableElements = new HashMap<>();

                    for (DependencyInfo dep : vulnerableDependencies) {
                        progressListener.reportProgress(config.keepDots, (progress / progressCount) * 100, 10);
                        String systemPath = dep.getSystemPath();
                        // After normalization a system path usually points at package.json, so a
                        // file path is replaced by its directory.
                        if (StringUtils.isNotBlank(systemPath)) {
                            File systemPathFile = new File(systemPath);
                            if (systemPathFile.isFile()) {
                                systemPath = systemPathFile.getParent();
                            }
                        }
                        // Dependencies whose location does not exist on disk are skipped.
                        File dependencyLocation = new File(systemPath).exists() ? new File(systemPath) : null;
                        if (dependencyLocation != null) {
                            Set<String> elements = new HashSet<>();
                            final LineNumberElement source = new LineNumberElement(appDir, main, elements, 0, Integer.MAX_VALUE);

                            try {
                                String[] timeoutMessages = {"      can not build vulnerability trace for:" + new Gson().toJson(relativeProjectFilesFit),
                                        "CVE:" + new Gson().toJson(trace)};
                                // The timeout check measures from this vulnerability's start time
                                // and is given messages naming the project files and the trace.
                                metadataRecorder.checkTimeout(startTime, timeoutMessages, config.getEuaTimeout());
                                // Only levels above RoughAnalysis run the path search; otherwise a
                                // rough trace is marked and the remaining dependencies are not
                                // examined.
                                if (config.environment.level>AnalysisType.RoughAnalysis.level) {
                                    ExecutorService exec = Executors.newCachedThreadPool();
                                    // The caller's thread name is passed in because the task runs
                                    // on a pool thread; buildPathsForMain checks thread flags by
                                    // this name but looks up the registry by its own thread name.
                                    String threadName = Thread.currentThread().getName();
                                    try {
                                        // get throws TimeoutException after the configured limit,
                                        // caught below; shutdownNow in the finally block
                                        // interrupts a task still running.
                                        hasCompletePath = exec.submit(()-> buildPathsForMainTask(appPath, appDir, globalVulnerabilityTraces, callGraph, vulnerability, dependencyLocation, source, threadName, vulnerableElements)).get(config.getEuaTimeout(), TimeUnit.MILLISECONDS);
                                    } finally {
                                        exec.shutdownNow();
                                    }
                                    // The first dependency yielding a complete path ends the
                                    // dependency loop.
                                    if (hasCompletePath) {
                                        break;
                                    }
                                }else{
                                    VulnerabilityResultMapper.markRoughTrace(globalVulnerabilityTraces, vulnerability, this);
                                    break;
                                }
                            } catch (AnalysisException | InterruptedException | ExecutionException | TimeoutException e) {
                                // When the failure came from a missing element file, the EUA110
                                // message is not logged.
                                if (!elementMissing) {
                                    String[] errorMessages = {"       can not build call graph for:" + new Gson().toJson(relativeProjectFilesFit),
                                            "CVE:" + new Gson().toJson(trace) + " Exception:" + e.getClass().getName() + ":"
                                                    + e.getMessage() + ", cause" + e.getCause()};
                                    logger.log(MessageCode.EUA110 + ": " + String.join(System.lineSeparator(), errorMessages));
                                }
                                callGraphFailed = true;
                                // Only timeouts and out-of-memory causes record this trace's files
                                // under the entry point and stop the dependency loop; other
                                // failures move on to the next dependency.
                                if (isRecoverableFailure(e)) {
                                    failedTraces.putIfAbsent(main, new HashSet<>());
                                    failedTraces.get(main).addAll(filesInvolvedInTrace);
                                    break;
                                }
                            }
                        }
                    }
                    // Runs after every entry point, so unresolved elements can be reported more
                    // than once per vulnerability.
                    reportUnresolvedElements(vulnerability, hasCompletePath, vulnerableElements);

                    if(hasCompletePath){
                        break;
                    }
                }
                if (hasCompletePath) {
                    break;
                }
            } catch (Exception e) {
                // A timeout or out-of-memory cause stops further traces for this vulnerability;
                // runtime exceptions are then rethrown wrapped, while checked ones only mark the
                // graph as failed.
                if (e instanceof TimeoutException || (e.getCause() != null && e.getCause().toString().contains("OutOfMemoryError"))) {
                    reachableFail = true;
                }
                if(e instanceof RuntimeException) {
                    throw new RuntimeException(e);
                }
                callGraphFailed = true;
            }
        }
        // Without a complete path, any graph failure, skipped entry point or timeout produces a
        // rough trace; a timeout also sets FAILURE.
        if (!hasCompletePath && (callGraphFailed || skippedEntryPoint || timedOut)) {
            if(timedOut){
                setFailureStatus(vulnerability);
            }
            logger.log(MessageCode.EUA115 + ": "+String.format("EUA: can not build call graph for:%s.", vulnerability));
            VulnerabilityResultMapper.markRoughTrace(globalVulnerabilityTraces, vulnerability, this);
        }
    }

    /**
     * Runs queryReachableFiles on a pool thread with a 180 second limit. On timeout it sets
     * timedOut and returns an empty set. A RuntimeException found two causes deep is rethrown, and
     * other failures are logged unless the message concerns a module's main file.
     */
    private Set<File> getVulnerableReachableFiles(final String appPath, final GlobalVulnerabilityAnalysisResult globalVulnerabilityTraces,
                                                  final AnalysisLibVulnerability vulnerability, final List<DependencyInfo> trace) {
        Set<File> filesInvolvedInTrace = new HashSet<>();
        ExecutorService executor = Executors.newCachedThreadPool();
        try {
            filesInvolvedInTrace = executor.submit(() -> this.queryReachableFiles(appPath, globalVulnerabilityTraces, vulnerability, trace)).get(180000L, TimeUnit.MILLISECONDS);
        } catch (ExecutionException | InterruptedException e) {
            // The task's own exception is the first cause of the ExecutionException, so two levels
            // down is the exception that task exception wraps.
            if (e.getCause()!=null && e.getCause().getCause() instanceof RuntimeException){
                throw new RuntimeException(e.getCause().getCause());
            }
            if (e.getMessage()!= null && !e.getMessage().contains("Failed to get main file of module")) {
                String message = " Exception " + e.getMessage();
                logger.log("Error in getVulnerableReachableFiles :" + message);
            }
        } catch (TimeoutException e) {
            logger.log(MessageCode.EUA040 + " timeout in javascript reachable files.");
            timedOut = true;
        } finally {
            executor.shutdownNow();
        }
        // A non-empty registry after the query has its values passed to recordParseErrors and is
        // treated like a timeout by setting timedOut.
        if(!CallGraphRegistry.callGraphs.keySet().isEmpty()) {
            CallGraphRegistry.callGraphs.values().forEach(v -> recordParseErrors(vulnerability, v));
            timedOut = true;
        }
        return filesInvolvedInTrace;
    }

    /**
     * Wraps buildPathsForMain as the callable submitted to the executor in analyzeVulnerability.
     */
    private Boolean buildPathsForMainTask(String appPath, File appDir, GlobalVulnerabilityAnalysisResult globalVulnerabilityTraces, CallGraph callGraph, AnalysisLibVulnerability vulnerability, File dependencyLocation, LineNumberElement source, String threadName, Map<String, Boolean> vulnerableElements) throws Exception {
        return buildPathsForMain(appPath, appDir, globalVulnerabilityTraces, callGraph, vulnerability, dependencyLocation, source, threadName, vulnerableElements);
    }

    /**
     * For each element of the vulnerability that names a file, resolves that file inside the
     * dependency, searches the call graph for paths from the entry file to it, and records traces;
     * returns true if any element got at least one path.
     */
    private boolean buildPathsForMain(final String appPath, final File appDir, final GlobalVulnerabilityAnalysisResult globalVulnerabilityTraces, final CallGraph callGraph, final AnalysisLibVulnerability vulnerability, final File dependencyLocation, final LineNumberElement source, final String threadName, final Map<String, Boolean> vulnerableElements) throws Exception {
        boolean hasCompletePath = false; //if vulnerability can be reached from source to destination
        for (final VulnerableElement ve : vulnerability.getElements()) {
            try {
                final AnalysisVulnerableJavaScriptElement vulnerableElement = new AnalysisVulnerableJavaScriptElement(ve.getElement(), ve.getStartLine(), ve.getEndLine());
                if (vulnerableElement.getFileName() != null) {
                    final File file = resolveElementFile(dependencyLocation, vulnerableElement);

                    // do find vulnerability path
                    final LineNumberElement destination;
                    // With line information the destination is limited to the element's line
                    // range; otherwise 0 and 0 are passed.
                    if (vulnerableElement.hashLines()) {
                        destination = new LineNumberElement(appDir, file, Collections.singleton(vulnerableElement.getElement()), vulnerableElement.getStartLine(), vulnerableElement.getEndLine());
                    } else {
                        destination = new LineNumberElement(appDir, file, Collections.singleton(vulnerableElement.getElement()), 0, 0);
                    }
                    logger.safeLogInfo(vulnerableElement, "      vulnerableElement:");
                    logger.safeLogInfo(source, "      source:");
                    logger.safeLogInfo(destination, "      dest:");

                    VulnerabilityPathFinder.prepareFile(destination.getRootDir(), destination.getFileName());
                    List<List<CallGraphNode>> vulnerabilityPaths = new VulnerabilityPathFinder(source, destination, callGraph).findPaths();
                    // At most 10 paths are kept; for example, 14 found paths are cut to the first
                    // 10.
                    if (vulnerabilityPaths.size() > 10) {
                        logger.log("      pathFinder: found " + vulnerabilityPaths.size() + " paths. Taking first 10.");
                        vulnerabilityPaths = vulnerabilityPaths.subList(0, 10);
                    }
                    logger.log("      pathFinder:" + vulnerabilityPaths.toString());
                    // The set removes duplicate paths before traces are built.
                    Set<List<CallGraphNode>> fullTrace = Sets.newHashSet(vulnerabilityPaths);
                    logger.log("      path lists:" + fullTrace.toString());
                    if (fullTrace.size() > 0 ){
                        hasCompletePath = true;
                    }
                    // build a trace of vulnerability
                    buildVulnerabilityTraces(appPath, appDir, globalVulnerabilityTraces, vulnerability, vulnerableElement, Sets.newHashSet(fullTrace));
                    // Marked as resolved once its file was found and searched, whether or not a
                    // path exists.
                    vulnerableElements.put(ve.getElement(), true);
                }
            } catch (IOException e) {
                // An IOException marks the element unresolved unless an earlier pass already
                // marked it resolved.
                if (!vulnerableElements.containsKey(ve.getElement()) || !vulnerableElements.get(ve.getElement())){
                    vulnerableElements.put(ve.getElement(), false);
                }
            }
        }
        // Without a path this returns at once, unless the caller's thread is flagged or this pool
        // thread has a non-empty registry entry. In those cases every successor edge of every
        // flagged node must target a method in this graph, or an AnalysisException is thrown for
        // the caller to treat as a failure.
        if((!hasCompletePath)) {
            if (!(ThreadFlags.callGraphsByThread.containsKey(threadName) && ThreadFlags.isFlagged(threadName))

                    && (!(CallGraphRegistry.callGraphs.containsKey(Thread.currentThread().getName())
                    && !CallGraphRegistry.callGraphs.get(Thread.currentThread().getName()).keySet().isEmpty())))
                return hasCompletePath;
            List<CallGraphNode> flaggedNodes = ThreadFlags.flaggedGraphs.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
            for (CallGraphNode n : flaggedNodes) {
                for (Iterator<CallGraphEdge> it = n.successorEdges(); it.hasNext(); ) {
                    CallGraphEdge edge = it.next();
                    if (!isTargetInCallGraph(callGraph, edge.declaredTarget))
                        throw new AnalysisException("missing target in callGraph");
                }
            }
        }
        return hasCompletePath;
    }

    /**
     * For each element marked unresolved, when no complete path exists, logs EUA540 with the sha1
     * and vulnerability and sets FAILURE status.
     */
    private void reportUnresolvedElements(AnalysisLibVulnerability vulnerability, boolean hasCompletePath, Map<String, Boolean> vulnerableElements) {
        for (String key : vulnerableElements.keySet()) {
            if (vulnerableElements.containsKey(key) && (!vulnerableElements.get(key) && !hasCompletePath)) {
                logger.error(MessageCode.EUA540, "", vulnerability.getSha1() + ":" + vulnerability.getVulnerability());
                setFailureStatus(vulnerability);
            }
        }
    }

    /**
     * Writes FAILURE for the vulnerability's sha1 into elementStatuses, the map that analyze
     * returns.
     */
    final void setFailureStatus(AnalysisLibVulnerability vulnerability) {
        VulnerabilityResultMapper.putStatus(vulnerability.getSha1(), VulnerabilityAnalysisResult.Status.FAILURE, vulnerability.getVulnerability(), elementStatuses);
    }

    /**
     * Returns true if the incoming flag is already true or at least 60 percent of trace's files
     * are in otherTrace; 3 of 5 files gives 0.6 and counts. An empty trace gives 0/0, which is NaN
     * in float, so the comparison fails and the flag passes through.
     */
    private static boolean isSimilarToFailedTrace(final Set<File> trace, boolean similarToFailedTrace, final Set<File> otherTrace) {
        final float similarityPercent = (float) trace.stream().filter(otherTrace::contains).collect(Collectors.toList()).size() / trace.size();

        if (0.6 <= similarityPercent) {
            similarToFailedTrace = true;
            logger.log("Found similar trace that failed. Skipping trace.");
        }

        return similarToFailedTrace;
    }

    /**
     * Returns true if any file's path, with backslashes turned into slashes, contains some
     * vulnerable dependency's directory relative to the project; with project /app/ and dependency
     * /app/node_modules/lodash/package.json the relative path is node_modules/lodash/. An empty
     * dependency list gives false. A directory outside the project is left absolute by
     * URI.relativize.
     */
    private static boolean containsDependencyPath(final File localProjectPath, final Set<File> filesInvolvedInTrace, final List<DependencyInfo> vulnerableDepInfos) {
        boolean res = false;
        // all library dirs
        for (DependencyInfo dep : vulnerableDepInfos) {
            File f = new File(dep.getSystemPath());
            File dir = f.getParentFile();
            String path = localProjectPath.toURI().relativize(dir.toURI()).getPath();

            for (File file : filesInvolvedInTrace) {
                String normalizedPath = file.getPath();

                if (file.getPath().contains("\\")) {
                    normalizedPath = file.getPath().replace("\\", "/");
                }
                if (path.contains("\\")) {
                    path = path.replace("\\", "/");
                }

                if (normalizedPath.contains(path)) {
                    res = true;
                    break;
                }
            }
        }

        return res;
    }

    /**
     * Resolves the file of every element for each trace entry with the vulnerability's sha1, keeps
     * files that exist and contain the element, then expands them to reachable files through the
     * modules of the trace entries. Resolution failures record the element as invalid and log
     * EUA280 instead of stopping.
     */
    private Set<File> collectVulnerableFiles(final String appPath, final GlobalVulnerabilityAnalysisResult globalVulnerabilityTraces, final AnalysisLibVulnerability vulnerability, final List<DependencyInfo> trace) throws Exception {
        Set<File> files = new HashSet<>();

        for (DependencyInfo vulDep : trace) {
            for (VulnerableElement vulnerableElement : vulnerability.getElements()) {
                if (vulDep.getSha1() != null && vulDep.getSha1().equals(vulnerability.getSha1())) {
                    AnalysisVulnerableJavaScriptElement ve = new AnalysisVulnerableJavaScriptElement(vulnerableElement.getElement(), vulnerableElement.getStartLine(), vulnerableElement.getEndLine());
                    try {
                        String dependencyDir = vulDep.getSystemPath();
                        File systemPathFile = new File(dependencyDir);
                        // A system path naming a file such as package.json is replaced by its
                        // parent's canonical directory.
                        if(systemPathFile.isFile()){
                            dependencyDir = systemPathFile.getParentFile().getCanonicalPath();
                        }
                        File file = resolveElementFile(new File(dependencyDir), ve);

                        if (file.exists()) {
                            ve.validateElementExistsInFile(file);
                            files.add(file);
                        }
                    } catch (AnalysisFailure e) {
                        this.metadataRecorder.handleVulnerability(elementStatuses, vulnerability);
                        addInvalidElement(vulnerability, vulnerableElement);
                        final String failureReason = String.format("Failed to resolve element %s of %s", vulnerableElement.getElement(), vulnerability.getVulnerability());
                        logger.error(MessageCode.EUA280, vulnerability.getEua280Format(), failureReason);
                    }
                }
            }
        }
        logger.safeLogInfo(files, "    VIA: trace vulnerable files:");
        // Trace entries for which ModuleIndex finds no module are dropped from the module set.
        return resolveReachableFiles(appPath, globalVulnerabilityTraces, vulnerability, files, trace.stream().map(e -> ModuleIndex.findModule(e.getSystemPath())).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toSet()));
    }

    /**
     * The reachable set is the resolver's result plus the vulnerable .js files themselves; on a
     * resolver failure a rough trace is marked and the exception is rethrown, reaching
     * getVulnerableReachableFiles wrapped in an ExecutionException.
     */
    private Set<File> resolveReachableFiles(String appPath, final GlobalVulnerabilityAnalysisResult globalVulnerabilityTraces, AnalysisLibVulnerability vulnerability, Set<File> files, Set<SourceModule> sourceModules) throws Exception {
        Set<File> reachableFiles;
        try {
            reachableFiles = moduleResolver.resolveModules(appPath, files, sourceModules, config);
            reachableFiles.addAll(files.stream().filter(f -> f.getName().endsWith(".js")).collect(Collectors.toList()));
        } catch (IOException | ExecutionException | ImportException e) {
            logger.log(MessageCode.EUA110 + ":  Analysis for CVE " + vulnerability.getVulnerability() + " of "
                    + vulnerability.getArtifactId() + " failed.  Reason: " + e.getMessage());
            VulnerabilityResultMapper.markRoughTrace(globalVulnerabilityTraces, vulnerability, this);
            throw e;
        }
        return reachableFiles;
    }



    /**
     * Adds the trace to the element only if not already present, and in that case also appends the
     * element under sha1; the map must already hold a collection for sha1.
     */
    static void addTrace(Map<String, Collection<AnalysisVulnerableElement>> vulnerableTraces, String sha1, AnalysisVulnerableElement akVulnerableJavaElement, AnalysisVulnerabilityTrace traceOfCodeInvocations) {
        if (!akVulnerableJavaElement.getVulnerableTraces().contains(traceOfCodeInvocations)) {
            akVulnerableJavaElement.getVulnerableTraces().add(traceOfCodeInvocations);
            vulnerableTraces.get(sha1).add(akVulnerableJavaElement);
        }
    }

    @Override
    public final int getOrder() {
        return 10;
    }

    /**
     * Linear scan over every node, comparing each node's method reference to the target with
     * equals.
     */
    private static boolean isTargetInCallGraph(CallGraph callGraph, CallGraphTarget t) {
        for(CallGraphNode n : callGraph){
            if(n.getMethod().getReference().equals(t))
                return true;
        }
        return false;
    }



    /**
     * Builds dependency directory, then file location, then file name; for /app/node_modules/x,
     * lib and Util.js it tries /app/node_modules/x/lib/Util.js and then .../lib/util.js. A null
     * location becomes empty, leaving a doubled separator that java.io.File collapses.
     */
    private File resolveElementFile(File main, AnalysisVulnerableJavaScriptElement vulnerableElement) throws AnalysisFailure {
        String fileLocation = vulnerableElement.getFileLocation();
        if (fileLocation == null) {
            fileLocation = "";
        }
        // vulnerable element directory relative to his source module
        String elementDir = main + File.separator + fileLocation + File.separator;
        File file = new File(elementDir + vulnerableElement.getFileName());
        // if the file name not exists look for case insensitive
        if (!file.exists()) {
            file = new File(elementDir + vulnerableElement.getFileName().toLowerCase());
        }
        if (!file.exists()) {
            // Setting the flag before throwing lets analyzeVulnerability suppress its call graph
            // error message for this case.
            elementMissing = true;
            throw new AnalysisFailure("EUA: Vulnerable is not exists in the file system");
        }
        return file;
    }

    /**
     * For each path, drops FakeRoot nodes and walks the rest from the last index to 0, turning
     * each node into a code invocation with file, enclosing function and line. A trace is kept
     * only when it has an invocation whose text contains APPLICATION, and the element is then
     * added to the global result.
     */
    private static void buildVulnerabilityTraces(
            final String appPath, final File appDir, final GlobalVulnerabilityAnalysisResult globalVulnerabilityTraces,
            final AnalysisLibVulnerability vulnerability, final AnalysisVulnerableJavaScriptElement akVulnerableJavaElement,
            final Set<List<CallGraphNode>> fullTrace) {

            for (List<CallGraphNode> callGraphNodes : fullTrace) {
                AnalysisVulnerabilityTrace traceOfCodeInvocations = new AnalysisVulnerabilityTrace(vulnerability.getVulnerability());
                // Equals the number of nodes without FakeRoot minus one; a 5-node path with one
                // FakeRoot gives index 3.
                int lastNodeIndex = callGraphNodes.stream().filter(e -> !e.toString().contains("FakeRoot")).collect(Collectors.toList()).size() - 1;
                List<CallGraphNode> clusterNodes = callGraphNodes.stream().filter(x -> (!x.toString().contains("FakeRoot"))).collect(Collectors.toList());
                for (int j = lastNodeIndex; j >= 0; j--) {
                    CallGraphNode codeInvocationNode = clusterNodes.get(j);
                    int lineNumberInvocation = -1;
                    if (j-1 >= 0) {
                        CallGraphNode prevNode = clusterNodes.get(j - 1);
                        // skip  nodes that represent a module
                        if (!codeInvocationNode.toString().startsWith("Node: <Code body of function Lindex/nodejsModule>")) {
                            for (Iterator<CallGraphEdge> it = codeInvocationNode.successorEdges(); it.hasNext(); ) {
                                CallGraphEdge edge = it.next();
                                Set<?> successorsSet = ((CallGraphNodeImpl) codeInvocationNode).getTargets(edge);
                                if (successorsSet.contains(prevNode)) {
                                    IrBlock block = codeInvocationNode.getIr();
                                    if (block instanceof LineNumberResolver) {
                                        // Line of the first call site on the edge that reaches the
                                        // previous node; if several edges reach it, the last match
                                        // wins, and Integer.MAX_VALUE means no line and becomes
                                        // -1.
                                        lineNumberInvocation = ((LineNumberResolver) block).getLineNumber(block.getCalls(edge)[0].getIndex());
                                            if (lineNumberInvocation==Integer.MAX_VALUE)  lineNumberInvocation = -1;
                                    }
                                }
                            }
                        }
                    } // check if lastNode
                    else {
                        // For index 0 there is no previous node, so the first successor edge, if
                        // any, supplies the line.
                        Iterator<CallGraphEdge> edges = codeInvocationNode.successorEdges();
                        if (edges.hasNext()) {
                            CallGraphEdge edge = edges.next();
                            IrBlock block = codeInvocationNode.getIr();
                            if (block instanceof LineNumberResolver) {
                                lineNumberInvocation = ((LineNumberResolver) block).getLineNumber(block.getCalls(edge)[0].getIndex());
                                if (lineNumberInvocation==Integer.MAX_VALUE)  lineNumberInvocation = -1;
                            }
                        }
                    }

                    try {
                        // The instruction at index 1 is read; nodes where it is not a
                        // FunctionCallSite add no invocation.
                        SSAInstruction readNodeInstruction = codeInvocationNode.getMethod().getInstruction(1);
                        if (readNodeInstruction != null && readNodeInstruction instanceof FunctionCallSite) {
                            FunctionCallSite invocationFunction = (FunctionCallSite) readNodeInstruction;
                            // full path to file
                            String file = invocationFunction.getSourceFile().getFile();

                            File appFile = new File(appPath);
                            String applicationPath = appFile.getAbsoluteFile().toURI().normalize().toString();

                            String contextType = InvocationType.APPLICATION.toString();

                            // URI.relativize returns the target unchanged when it is not under
                            // appDir, so its path starts with / and the invocation counts as
                            // EXTENSION, as do paths under node_modules.
                            String relativePath = appDir.getAbsoluteFile().toURI().normalize().relativize((invocationFunction.getSourceFile().toURI())).getPath();

                            if (relativePath == null || relativePath.startsWith("/") || relativePath.contains("node_modules"))
                                contextType = InvocationType.EXTENSION.toString();

                            // Default kept when the canonical path of the file cannot be resolved;
                            // lookup failures inside findEnclosingFunction yield an empty name
                            // instead.
                            String enclosingFunctionName = "Library method";
                            try {
                                enclosingFunctionName = findEnclosingFunction(file, lineNumberInvocation, applicationPath);
                            } catch (Exception ignored) {
                            }

                            String fileName = "Library";
                            try {
                                fileName = new File(file).getCanonicalPath();
                            } catch (Exception ignored) {
                            }

                            AnalysisCodeInvocation invoke = new AnalysisCodeInvocation(
                                    contextType, enclosingFunctionName, fileName, lineNumberInvocation);

                            // Invocations equal to one already in the trace are not added again.
                            if (!traceOfCodeInvocations.getCodeInvocations().contains(invoke)) {
                                traceOfCodeInvocations.add(invoke);
                            }
                        }

                    } catch (Exception e) {
                        logger.error(MessageCode.EUA540, "", e.toString());
                    }
                }

                // The check is on the trace's text, so the trace is kept if APPLICATION appears
                // anywhere in it.
                if (traceOfCodeInvocations.getCodeInvocations().size() > 0 && traceOfCodeInvocations.toString().contains(InvocationType.APPLICATION.toString())){
                    if (!akVulnerableJavaElement.getVulnerableTraces().contains(traceOfCodeInvocations)) {
                        akVulnerableJavaElement.getVulnerableTraces().add(traceOfCodeInvocations);
                    }
                }
            }
            // add vulnerable elements
        globalVulnerabilityTraces.add(vulnerability.getSha1(), akVulnerableJavaElement);
    }


    private static String findEnclosingFunction(String file, int lineNumberInvocation, String applicationPath) throws IOException {
        NameGetter nameGetter =
                new NameGetter(String.valueOf(lineNumberInvocation), new File(file).getCanonicalPath(), "LINE", applicationPath);
        try {
            Element element = (Element) nameGetter.find().iterator().next();
            if (element.getStartLine()==0 && element.getEndLine()==0)
                return "_FILE_SCOPE_";
            return element.Name;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A directory is resolved to its module's main file, using the path relative to this.appPath;
     * a file path is returned as given.
     */
    private File resolveMainFile(String appPath) {
        File file = new File(appPath);
        if (file.isDirectory()) {
            file = ModuleIndex.getMainFile(file, PathRelativizer.relativize(this.appPath, file));
        }
        return file;
    }

    /**
     * For each dependency, a .json system path is replaced by the main file of its directory, and
     * any other path is kept as is; nulls from failed resolution are removed before returning.
     */
    private Set<File> collectMainFiles(final List<DependencyInfo> vulDependencies) {
        Set<File> mainFiles = new HashSet<>();
        for (DependencyInfo dep : vulDependencies) {
            final File packageSystemPath = new File(dep.getSystemPath());

            if (packageSystemPath.isFile() && packageSystemPath.getName().endsWith(".json")) {
                File mainFile = null;
                try {
                    mainFile = resolveMainFile(packageSystemPath.getParentFile().getCanonicalPath());
                } catch (IOException e) {
                    logger.debug(String.format("IOException: Couldn't get main file from %s. %s", packageSystemPath, e));
                }
                mainFiles.add(mainFile);
            } else {
                mainFiles.add(packageSystemPath);
            }
        }

        return mainFiles.stream().filter(Objects::nonNull).collect(Collectors.toSet());
    }

    /**
     * get from vulnerable elements vulnerable packages and built dependency trace to all vulnerable packages
     *
     * @param elements with vulnerableDependencyInfos ids
     * @return a map vulnerable artifacts to list of dependency paths leading to them
     */
    private Map<AnalysisLibVulnerability, List<List<DependencyInfo>>> buildDependencyPaths(final AnalysisVulnerabilityElements elements) {
        Map<AnalysisLibVulnerability, List<List<DependencyInfo>>> resultMap = new HashMap<>();

        for (String sha1 : elements.getSha1ToElements().keySet()) {
            Collection<AnalysisLibVulnerability> vulnerabilities = elements.getSha1ToElements().get(sha1);

            for (AnalysisLibVulnerability vulnerability : vulnerabilities) {
                List<List<DependencyInfo>> lists = new LinkedList<>();
                // Matching is by artifactId only, so paths may end at entries with another sha1;
                // analyzeVulnerability filters those by sha1 later.
                collectDependencies(lists, dependencies, vulnerability, new LinkedList<>());
                resultMap.put(vulnerability, lists);
            }
        }

        return resultMap;
    }

    /**
     * Recursive helper method.
     */
    private void collectDependencies(final List<List<DependencyInfo>> lists, final Collection<DependencyInfo> dependencies, final AnalysisLibVulnerability vulnerability,
                                     final List<DependencyInfo> stack) {
        // Returns at once on an empty collection, which ends a branch whose dependency has no
        // children.
        if (dependencies.size() == 0) {
            return;
        }

        // Depth-first walk: a dependency whose artifactId matches records the current stack plus
        // itself as a path, skipping duplicates. Its children not already on the stack are then
        // visited, which stops cycles. For A with child B with child C matching, the path is [A,
        // B, C]; matches keep descending, so nested copies add longer paths.
        dependencies.forEach(dep -> {
            if (dep.getArtifactId() != null && dep.getArtifactId().equals(vulnerability.getArtifactId())) {
                List<DependencyInfo> path = new LinkedList<>(stack);
                path.add(dep);
                if (!lists.contains(path)) {
                    lists.add(path);
                }
            }

            stack.add(dep);
            for (DependencyInfo child : dep.getChildren()) {
                if (!stack.contains(child)) {
                    collectDependencies(lists, Collections.singleton(child), vulnerability, stack);
                }
            }
            // Removes the dependency again so the shared stack holds only the current branch when
            // the walk returns to siblings.
            stack.remove(dep);
        });
    }

    /**
     * Repeats full passes until no path changes; each changed dependency gets the canonical
     * package.json of its new directory, so a rewrite made in one pass is itself re-examined in
     * the next.
     */
    private static void normalizeSystemPaths(final File appDir, final Collection<DependencyInfo> dependencies) throws IOException {
        Boolean madeNormalizationAssumptions = true;
        while (madeNormalizationAssumptions) {
            madeNormalizationAssumptions = false;
            for (DependencyInfo dependencyInfo : dependencies) {
                File systemPath = new File(dependencyInfo.getSystemPath());
                if (systemPath.isFile()) {
                    systemPath = systemPath.getParentFile();
                }
                if (systemPath.exists()) {
                    final File normalizedDir = resolveNodeModulesPackage(appDir, systemPath);
                    if (!normalizedDir.equals(systemPath)) {
                        dependencyInfo.setSystemPath(new File(normalizedDir.getCanonicalPath(), "package.json").getCanonicalPath());
                        madeNormalizationAssumptions = true;
                    }
                }
            }
        }
    }

    /**
     * Walks outward through enclosing node_modules folders, replacing the package directory with a
     * folder of the same name whose package.json has equal name and version. For
     * /app/node_modules/a/node_modules/b with base /app, it checks /app/node_modules/b, takes it
     * on a match, then stops because /app holds no node_modules.
     */
    private static File resolveNodeModulesPackage(File baseLocation, final File systemPath) throws IOException {
        File result = systemPath;

        String originalRelativePath = systemPath.getName();
        boolean reachedBaseLocation = false;

        while (!reachedBaseLocation) {
            final URI baseLocationUri = baseLocation.toURI();
            final boolean belowBaseLocation = baseLocationUri.relativize(result.toURI()).toString().contains("node_modules");

            if (belowBaseLocation) {
                File upperLevelNodeModules = result.getParentFile().getParentFile();
                // Search starts two levels above the current result, skipping the node_modules
                // folder that directly contains it.
                while (upperLevelNodeModules != null && !upperLevelNodeModules.getName().equals("node_modules")) {
                    upperLevelNodeModules = upperLevelNodeModules.getParentFile();
                }
                if (upperLevelNodeModules != null) {
                    final File replacement = new File(upperLevelNodeModules, originalRelativePath);
                    if (replacement.isDirectory() &&
                            (!replacement.getCanonicalPath().equals(result.getCanonicalPath())) &&
                            ModuleIndex.readPackageField(replacement, "name").equals(ModuleIndex.readPackageField(result, "name")) &&
                            ModuleIndex.readPackageField(replacement, "version").equals(ModuleIndex.readPackageField(result, "version"))) {
                        result = replacement;
                    }

                    final File upperLevel = upperLevelNodeModules.getParentFile();
                    final URI nextURI = upperLevel.toURI();
                    // The base moves up only while the next level still lies inside a node_modules
                    // folder; otherwise the walk ends.
                    if (baseLocationUri.relativize(nextURI).toString().contains("node_modules")) {
                        baseLocation = upperLevel;
                    } else {
                        reachedBaseLocation = true;
                    }
                } else {
                    reachedBaseLocation = true;
                }
            } else {
                reachedBaseLocation = true;
            }
        }

        return result;
    }

    @Override
    protected final String getAppFileType() {
        return "package.json";
    }

    @Override
    protected final boolean allowsSystemPath() {
        return true;
    }

    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final void processElements(AnalysisVulnerabilityElements elements) {

        // Passes this analyzer's elementStatuses, so statuses set there are returned by analyze
        // alongside those set here.
        this.metadataRecorder.processElements(elements, this.elementStatuses, this.config.language);
    }

    /**
     * Flattens all parse error collections in the map and logs the ones not yet seen, once under
     * EUA560 with the vulnerability and then as a list, before remembering them.
     */
    private void recordParseErrors(AnalysisLibVulnerability vulnerability, Map<?, ? extends Collection<String>> v) {
        Set<String> unreportedParseErrors = v.values().stream().flatMap(Collection::stream)
                .filter(key -> !reportedParseErrors.contains(key)).collect(Collectors.toSet());
        if (!unreportedParseErrors.isEmpty()) {
            logger.error(MessageCode.EUA560, "", vulnerability.getSha1() + ":" + vulnerability.getVulnerability());
            logger.log("Parse errors: \n\t\t" + String.join("\n\t\t", unreportedParseErrors));
            reportedParseErrors.addAll(unreportedParseErrors);
        }
    }

    /**
     * Case-insensitive suffix test accepting .js, .wasm and any .json name, which already includes
     * .package.json; .json does not match the .js suffix.
     */
    public static Predicate<String> jsFileFilter() {
        return fName -> fName.toLowerCase().endsWith(".js") ||
                fName.toLowerCase().endsWith(".package.json") ||
                fName.toLowerCase().endsWith(".json") ||
                fName.toLowerCase().endsWith(".wasm");
    }


    /**
     * Task body run on the executor by getVulnerableReachableFiles; it returns a raw Set.
     */
    private Set queryReachableFiles(String appPath, GlobalVulnerabilityAnalysisResult globalVulnerabilityTraces, AnalysisLibVulnerability vulnerability, List<DependencyInfo> trace) throws Exception {
        return this.collectVulnerableFiles(appPath, globalVulnerabilityTraces, vulnerability, trace);
    }
    private void reverseInvocations(AnalysisVulnerabilityTrace trace){
        // Only traces not starting with an APPLICATION invocation are reversed; they were built
        // from the vulnerable end, so this puts the application call first.
        if(trace.getCodeInvocations().size() > 0 && !trace.getCodeInvocations().get(0).getContextType().equals(InvocationType.APPLICATION.toString())) {
            // The copy is read after the live list is cleared; for example [E1, E2, A] becomes [A,
            // E2, E1].
            List<AnalysisCodeInvocation> reversedInvocations = trace.getCodeInvocations().stream().collect(Collectors.toList());
            trace.getCodeInvocations().clear();
            for(int i = reversedInvocations.size(); i > 0; i--){
                trace.getCodeInvocations().add(reversedInvocations.get(i-1));
            }
        }
    }
    static {
        // Runs once at class load, before any instance exists, so the fallback resolver is
        // registered globally.
        logger = LoggerQueueSingleton.getInstance();
        ResolverRegistry.fallbackResolver = new FallbackFileResolver();
    }
    /**
     * Same test the outer catch in analyzeVulnerability uses: a timeout, or a cause whose text
     * mentions OutOfMemoryError.
     */
    static boolean isRecoverableFailure(final Exception e) {
        return e instanceof TimeoutException || (e.getCause() !=null && e.getCause().toString().contains("OutOfMemoryError"));
    }
    static void logCallGraphError(final String name) {
        // Joining a single string adds no separator, so the message is the prefix followed by the
        // name.
        final String message = String.join(System.lineSeparator(), ": can not build CallGraph error:" + name);
        LoggerQueueSingleton.getInstance().log(MessageCode.EUA120 + ": " + message);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic type erasure turns the cast into a no-op, so a checked exception leaves the
        // method without being declared or wrapped.
        throw (T) thrown;
    }
}
