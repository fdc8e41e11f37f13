/*
 * Runs the shared steps of a dependency analysis and leaves the language-specific parts to
 * abstract hooks. analyze collects module files from the project tree and builds a map from module
 * path to its dependency's sha1. It then calls resolveDependencies, fillDllPaths and
 * mapSha1ToModules, in that order. Dependencies fillDllPaths did not bind, or that lack a module
 * of the target extension, are dropped. Each remaining non-whitelisted vulnerability goes through
 * checkVulnerability, and the merged result goes to handleResult.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.lorlerix.agent.api.model.DependencyInfo;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * A dependency analysis over the module files of a project: it finds each dependency's modules,
 * resolves the project's module metadata, binds the dependencies' sha1s to it, keeps the
 * dependencies found, checks their vulnerabilities and hands the result on. The hooks are the
 * language's.
 */
public abstract class AbstractDependencyAnalyzer {

    protected final AnalysisConfig config;
    protected final AnalyzerSettings analysisContext;
    /**
     * The shared logger singleton. getAgentLog reports its file name to resolveDependencies.
     */
    protected final LoggerQueueSingleton agent = LoggerQueueSingleton.getInstance();
    protected final ModuleLocator dotFolderLocator = new ModuleLocator();
    protected final VulnerabilityResultMapper vulnerabilityReporter = new VulnerabilityResultMapper();
    /** The vulnerabilities recorded as whitelisted in this run. */
    protected final Collection<AnalysisLibVulnerability> reportTarget = new LinkedHashSet<>();
    /** The elements no module declares, per vulnerability. */
    final Map<AnalysisLibVulnerability, Set<VulnerableElement>> reportedElements = new HashMap<>();
    /**
     * prepare calls start on this, so a subclass must assign it before prepare runs.
     */
    protected ExporterFactory exporterProcess;
    protected String importsJsonPath;
    protected Path prioritizeTypeDependencyPath;
    protected Path prioritizeArParserPath;
    protected VulnerabilityMatcher vulnerabilityMatcher;

    protected AbstractDependencyAnalyzer(AnalysisConfig config, AnalyzerSettings settings) {
        this.config = config;
        this.analysisContext = settings;
    }

    /**
     * Analyses the project folder: each module file that bears a dependency's name becomes one of
     * its modules; then the hooks run in order and the vulnerabilities of the dependencies kept
     * are checked.
     */
    public GlobalVulnerabilityAnalysisResult analyze(Path project, List<DependencyInfo> dependencies,
                                                     AnalysisVulnerabilityElements elements, AnalysisRequest request) throws IOException {
        List<File> modules;
        // try-with-resources closes the walk's directory stream. The walk includes the project
        // folder itself and every directory, so the hooks must reject what is not a module file.
        try (Stream<Path> files = Files.walk(project)) {
            modules = files.map(Path::toFile).filter(file -> isDotNetFile(file) && isNotSharedLibrary(file.getName()))
                    .collect(Collectors.toList());
        }
        // Built from each dependency's whole module map, including entries it held before this
        // call. A path held by two dependencies keeps the sha1 of the later one.
        Map<Path, String> project2Dlls = new HashMap<>();
        for (DependencyInfo dependency : dependencies) {
            // A file matches only when its extension-stripped path, as given by the hook, equals
            // the artifact id exactly. Modules are keyed by file name, so two matching files with
            // the same name in different folders leave only the last path.
            modules.stream().filter(module -> getNameWithoutExtension(module.getPath()).equals(dependency.getArtifactId()))
                    .forEach(module -> addDependencyIfValid(dependency, module.getPath()));
            dependency.getDependencyModulesToPaths().values().forEach(path -> project2Dlls.put(Paths.get(path), dependency.getSha1()));
        }
        // The copy lets removeIf below leave the caller's list alone. The DependencyInfo objects
        // are shared, and their module maps were already filled above.
        List<DependencyInfo> analyzed = new ArrayList<>(dependencies);
        Map<DependencyKey, Set<String>> metadata = resolveDependencies(analyzed, elements, getAgentLog(),
                new File(config.getDotFolder()), request, project2Dlls);
        agent.log("module entries: " + flattenValues(metadata));
        // Only dependencies whose sha1 is in this returned set can pass the filter below.
        Set<String> boundSha1s = fillDllPaths(metadata, project2Dlls, mapSha1ToModules(analyzed));
        // If getTargetExtension returns dll, the pattern is .*\.dll$, which must match the whole
        // path string.
        String targetRegex = ".*\\." + getTargetExtension() + "$";
        // removeIf drops a dependency whenever the check returns false, for instance when it is
        // unbound or its module map is empty.
        analyzed.removeIf(dependency -> !keepIfNoUnderscorePaths(elements, targetRegex, dependency, boundSha1s.contains(dependency.getSha1())));

        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        // The index runs across all dependencies, not per dependency. Whitelisted entries take no
        // index, so two dependencies with two and one checked vulnerabilities get 0, 1 and 2.
        int index = 0;
        for (DependencyInfo dependency : analyzed) {
            // A sha1 with no entry in the elements means no vulnerabilities are checked for it.
            for (AnalysisLibVulnerability vulnerability : elements.getSha1ToElements().getOrDefault(dependency.getSha1(), new ArrayList<>())) {
                if (vulnerability.isWhitelisted()) {
                    continue;
                }
                // The master score is fixed at 1, and only the first half of the pair is used.
                Pair<GlobalVulnerabilityAnalysisResult, Boolean> checked = checkVulnerability(vulnerability, index++, 1f, dependency.getSha1());
                // The results of every checked vulnerability are appended into one result.
                result.append(checked.first.getSha1ToVulnerableElements());
            }
        }
        handleResult(analyzed, project, elements, result);
        return result;
    }

    protected String getAgentLog() {
        return agent.getFilename().toString();
    }

    /** Readies the exporter before a vulnerability is checked. */
    protected void prepare() {
        exporterProcess.start();
    }

    /** Binds to the key the sha1s of the first group that holds the given sha1. */
    protected void bindDependency(Map<String, Set<String>> groups, DependencyKey key, String sha1) {
        // Takes the first group, in the map's iteration order, that contains the sha1. Its null
        // members are skipped. If no group holds the sha1, the key is left unchanged.
        groups.values().stream().filter(group -> group.contains(sha1)).findFirst()
                .ifPresent(group -> group.stream().filter(Objects::nonNull).forEach(key::addValue));
    }

    protected void reportVulnerableElement(AnalysisLibVulnerability vulnerability, VulnerableElement element) {
        // Elements are kept per vulnerability in insertion order without repeats. The log shows
        // only the text before the first separator, and split reads the separator as a regex.
        reportedElements.computeIfAbsent(vulnerability, key -> new LinkedHashSet<>()).add(element);
        agent.log("vulnerable element not declared by its modules: " + element.getElement().split(getElementSeparator())[0]
                + " of " + vulnerability.getVulnerability());
    }

    /** Records the module file as one of the dependency's modules. */
    protected void addDependencyIfValid(DependencyInfo dependencyInfo, String dllSpecifier) {
        // Paths that do not exist and directories are ignored. The key is the bare file name, so a
        // later file with the same name replaces the earlier path.
        if (new File(dllSpecifier).isFile()) {
            dependencyInfo.getDependencyModulesToPaths().put(new File(dllSpecifier).getName(), dllSpecifier);
        }
    }

    /** Keeps a dependency that is bound (keep) and has a module file of the target extension. */
    protected boolean keepIfNoUnderscorePaths(AnalysisVulnerabilityElements vulnerabilityElements, String dependencyRegex,
                                              DependencyInfo dependencyInfo, boolean keep) {
        // A bound dependency with an empty module map is still dropped, because anyMatch on an
        // empty stream is false.
        return keep && dependencyInfo.getDependencyModulesToPaths().values().stream().anyMatch(path -> path.matches(dependencyRegex));
    }

    protected abstract String getNameWithoutExtension(String dllSpecifier);

    protected abstract String getElementSeparator();

    protected abstract String getTargetExtension();

    public abstract boolean isDotNetFile(File file);

    protected abstract boolean isNotSharedLibrary(String fileName);

    protected abstract void handleResult(Collection<DependencyInfo> dependencies, Path path, AnalysisVulnerabilityElements elements,
                                         GlobalVulnerabilityAnalysisResult result);

    public abstract Map<DependencyKey, Set<String>> resolveDependencies(List<DependencyInfo> dependencies, AnalysisVulnerabilityElements elements,
                                                                        String agentLog, File workingDir, AnalysisRequest request,
                                                                        Map<Path, String> project2Dlls);

    public abstract Map<DependencyKey, Set<String>> analyzeDependencies(AnalysisRequest request, String agentLog, Map<Path, String> project2Dlls);

    protected abstract Pair<GlobalVulnerabilityAnalysisResult, Boolean> checkVulnerability(AnalysisLibVulnerability vulnerability, int libIndex,
                                                                                          float masterLibScore, String assetSha1);

    protected abstract Set<String> flattenValues(Map<DependencyKey, Set<String>> dependencies);

    protected abstract Set<String> fillDllPaths(Map<DependencyKey, Set<String>> metadata, Map<Path, String> project2Dlls,
                                                Map<String, Set<String>> sha1ToModules);

    protected abstract Map<String, Set<String>> mapSha1ToModules(Collection<DependencyInfo> dependencies);
}
