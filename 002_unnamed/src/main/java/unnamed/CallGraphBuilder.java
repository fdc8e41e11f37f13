/*
 * Builds a call graph for one JavaScript main file under a vulnerability, running the build on a
 * pool thread bounded by a configured timeout. buildCallGraphWithTimeout submits
 * buildCallGraphWithRecovery, which resets the shared static registry and flags, then calls
 * buildCallGraph to create the graph through CallGraphFactory and optionally export it as a .dot
 * file. Missing targets that CallGraphRegistry holds under the worker thread's name are gathered
 * under the main file's canonical path, and hasMissingTargets is set. On build failures and
 * recoverable timeouts, the main file is mapped to its source files and modules in the caller's
 * mainFilesToNestedModules.
 */
package unnamed;

import com.google.common.collect.Sets;
import com.google.gson.Gson;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.SneakyThrows;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public final class CallGraphBuilder {
    private final AnalysisConfig config;
    private final VulnerabilityResultMapper analysisTools;
    private final JavaScriptReachabilityAnalyzer analyzer;
    private final LoggerQueueSingleton logger;
    private CallGraphExporter graphExporter = new CallGraphExporter();
    private Map<String, Set<String>> failedTargets = new HashMap<>();
    /**
     * Reset at the start of each timed build, and set to true only when the worker thread's
     * registry entry holds missing targets.
     */
    boolean hasMissingTargets;

    public CallGraphBuilder(AnalysisConfig config, VulnerabilityResultMapper analysisTools, JavaScriptReachabilityAnalyzer analyzer) {
        this.config = config;
        this.analysisTools = analysisTools;
        this.analyzer = analyzer;
        logger = LoggerQueueSingleton.getInstance();
    }

    @SneakyThrows
    private CallGraph buildCallGraphWithRecovery(String rootDirectory, File mainFile, boolean exportDots, Set<File> sourceFilesAndModules,
                                                 AnalysisLibVulnerability vulnerability, int iteration
            , Map<File, Set<File>> mainFilesToNestedModules) {


        try {
            // Clears the entries of every thread, not only this one, so that only targets recorded
            // during this build are collected below.
            CallGraphRegistry.entries.clear();
            ThreadFlags.setFlag(Thread.currentThread().getName(), false);


            ThreadFlags.setFlag(Thread.currentThread().getName(), false);
            ThreadFlags.flags.keySet().clear();
            CallGraph result = null;
            hasMissingTargets = false;
            try {
                // Exceptions from the build are dropped here, so result stays null and only the
                // registry reports what went wrong.
                result = buildCallGraph(rootDirectory, mainFile, sourceFilesAndModules, exportDots, vulnerability, iteration, mainFilesToNestedModules);

            } catch (final Exception ex) {
                // ignored, missing targets are reported through the registry below
            }
            // The registry is keyed by thread name, which here is the pool thread's name, because
            // this method runs inside the submitted task.
            if (CallGraphRegistry.entries.containsKey(Thread.currentThread().getName()) && CallGraphRegistry.entries.get(Thread.currentThread().getName()).keySet().size() > 0) {
                //collect the missing targets from the registry
                Set<String> missingTargets = new HashSet<String>();
                //get current registry
                Map<String, Set<String>> registry = CallGraphRegistry.entries.get(Thread.currentThread().getName());
                if (registry != null) {
                    registry.values().forEach(missingTargets::addAll);

                } else {
                    missingTargets.add("missing targets");
                }
                if (!CallGraphRegistry.entries.containsKey(Thread.currentThread().getName())) {
                    CallGraphRegistry.entries.put(Thread.currentThread().getName(), new HashMap<>());

                }
                Map<String, Set<String>> threadRegistry = CallGraphRegistry.entries.get(Thread.currentThread().getName());
                // Adds the union of all recorded target sets under the main file's canonical path.
                // For example, {a.js→{x}, b.js→{y}} also gains main→{x, y}.
                threadRegistry.put(mainFile.getCanonicalPath(), missingTargets);
                hasMissingTargets = true;
            }
            return result;
        } catch (Exception e) {
            // Reached on exceptions such as a failing getCanonicalPath; the error is logged with
            // code EUA110 and rethrown unchanged through SneakyThrows.
            String cve = "CVE:" + new Gson().toJson(vulnerability.getVulnerability()) + " Exception:" + e.getClass().getName() + ":" + e.getMessage() + ", cause" + e.getCause();

            String[] lines = new String[]{
                    "       can not build call graph for:" + new Gson().toJson(mainFile),
                    cve
            };
            logger.log(MessageCode.EUA110 + ": " + String.join(System.lineSeparator(), lines));
            throw e;
        }
    }

    @SneakyThrows
    final CallGraph buildCallGraphWithTimeout(String projectRoot, GlobalVulnerabilityAnalysisResult analysisResult, AnalysisLibVulnerability vulnerability, int iteration, Set<File> sourceFilesAndModules, File mainFile, Map<File, Set<File>> mainFilesToNestedModules) {
        hasMissingTargets = false;
        // Copies the set so that adding the main file leaves the caller's set untouched; the
        // uncopied set is what gets recorded on a recoverable failure.
        final Set<File> filesAndModules = Sets.newHashSet(sourceFilesAndModules);
        filesAndModules.add(mainFile);
        CallGraph result = null;
        // A new pool is made for each call, and the finally block always shuts it down.
        ExecutorService pool = Executors.newCachedThreadPool();
        try {
            // Waits at most config.getEuaTimeout() milliseconds; an exception thrown inside the
            // task arrives here wrapped in an ExecutionException.
            result = pool.submit(() -> buildCallGraphWithRecovery(projectRoot, mainFile, config.keepDots, filesAndModules, vulnerability, iteration, mainFilesToNestedModules)).get(config.getEuaTimeout(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException | ExecutionException | InterruptedException e) {
            logger.log(MessageCode.EUA110 + ":        can not build call graph for:" + new Gson().toJson(vulnerability) + " main:" + mainFile + " Exception:" + e.getClass().getName() + ", e:" + e.getMessage() + ", cause" + e.getCause());
            VulnerabilityResultMapper.markRoughTrace(analysisResult, vulnerability, analyzer);
            // Only recoverable failures are recorded and rethrown; any other failure falls through
            // and returns null.
            if (JavaScriptReachabilityAnalyzer.isRecoverableFailure(e)) {
                mainFilesToNestedModules.putIfAbsent(mainFile, new HashSet<>());
                mainFilesToNestedModules.get(mainFile).addAll(sourceFilesAndModules);
                throw e;
            }
        } finally {
            // a build still running after the timeout is interrupted
            pool.shutdownNow();
        }
        return result;
    }

    private CallGraph buildCallGraph(String projectRoot, File mainFile, Set<File> sourceFilesAndModules, boolean exportGraphs, AnalysisLibVulnerability vulnerability, int iteration, Map<File, Set<File>> mainFilesToNestedModules) {
        File workingRoot = new File(projectRoot);

        logger.log("      CG main file: " + mainFile);
        logger.safeLogInfo(sourceFilesAndModules, "      CG sourcefilesAndModules: ");

        // A project root that names a file is replaced by its parent directory.
        if (workingRoot.isFile()) {
            workingRoot = workingRoot.getParentFile();
        }

        CallGraph result = null;
        try {
            CallGraphFactory.prepare(new File(config.outDir));
            JavaScriptCallGraphBuilder builder = CallGraphFactory.create(workingRoot, Collections.singleton(mainFile), sourceFilesAndModules);
            logger.log("      try to build CG");
            result = builder.build(builder.getRoot(), true);

            if (exportGraphs) {
                logger.log("      : CG done");
                // The iteration is appended after the extension. For example, outDir "out", main
                // "app.js", vulnerability text "V" and iteration 2 give
                // "out/call_graphapp.jsV.dot_2".
                String filePath = config.outDir + File.separator + "call_graph" + mainFile.getName() + vulnerability.getVulnerability() + ".dot";

                CallGraphExporter.exportGraph(result, filePath + "_" + iteration);
            }
        } catch (RuntimeException | CallGraphException e) {
            // The failure is logged and the main file is mapped to its modules, and null is
            // returned instead of an exception.
            JavaScriptReachabilityAnalyzer.logCallGraphError(e.getMessage());
            mainFilesToNestedModules.putIfAbsent(mainFile, new HashSet<>());
            mainFilesToNestedModules.get(mainFile).addAll(sourceFilesAndModules);
        }
        return result;
    }

}
