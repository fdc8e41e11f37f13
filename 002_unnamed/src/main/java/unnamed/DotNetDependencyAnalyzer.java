/*
 * Adapts the shared dependency analysis to .NET assemblies. It drops dependencies with no hash and
 * writes a JSON map from module names to existing files. It runs an external exporter over the
 * target, then checks each vulnerable element against the assemblies whose hash matched.
 * resolveDependencies is the driver: it sets the exporter's path, framework and type map, plus
 * importsJsonPath and prioritizeArParserPath, all of which the later type queries in isClassInDlls
 * use, so it must run before them. Elements whose class or member is found in none of the matching
 * assemblies lead to a whitelisted record and a report.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public final class DotNetDependencyAnalyzer extends AbstractDependencyAnalyzer {

    private static final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();

    /**
     * Created once and used only to narrow an element's candidate DLL paths by that element's own
     * hash.
     */
    private final Sha1Index sha1Index;
    /**
     * Holds the default framework until resolveDependencies detects one, which happens only when
     * some element is keyed by hash.
     */
    private FrameworkResolver frameworkResolver;

    /**
     * Rebuilt on every writeSitePackagesJson call as dotted module name to absolute file path.
     */
    private HashMap<String, String> sitePackagePaths;
    /**
     * Set in resolveDependencies and read back after the exporter runs to load the type map.
     */
    private String fullTypeNamesPath;

    /**
     * The exporter process starts here with the agent's out folder and the default framework;
     * resolveDependencies later changes the running process's path and framework before any type
     * query is sent.
     */
    public DotNetDependencyAnalyzer(AnalysisConfig analysisConfig, AnalyzerSettings dependencyAnalyzerSettings) {
        super(analysisConfig, dependencyAnalyzerSettings);
        this.vulnerabilityMatcher = new VulnerabilityMatcher();
        Consumer<String> errorLogger = msg -> LoggerQueueSingleton.getInstance().error(msg);
        this.sha1Index = new Sha1Index();
        this.exporterProcess = ExporterFactory.create(ToolType.DotNet, this.agent.getLorlerixPath().toString() + File.separator + "out", errorLogger);
        this.exporterProcess.start();
        this.frameworkResolver = DotnetFrameworkDetector.DEFAULT_FRAMEWORK;
    }

    @Override
    protected String getNameWithoutExtension(String dllSpecifier) {
        // Only the last extension is removed, e.g. "lib/Foo.Bar.dll" gives "Foo.Bar".
        return FilenameUtils.removeExtension(new File(dllSpecifier).getName());
    }

    @Override
    protected void addDependencyIfValid(DependencyInfo dependencyInfo, String dllSpecifier) {
        // Specifiers ending in the underscore extension are skipped without reaching the inherited
        // check.
        if (!dllSpecifier.endsWith(FileExtension.UNDERSCORE_EXTENSION.getExtension())) {
            super.addDependencyIfValid(dependencyInfo, dllSpecifier);
        }
    }

    @Override
    protected String getElementSeparator() {
        return ":";
    }

    @Override
    protected String getTargetExtension() {
        return "dll";
    }

    @Override
    public boolean isDotNetFile(File file) {
        final String fileName = file.getName();
        // A matching name is not enough; the file must also exist on disk.
        return (fileName.endsWith(FileExtension.DLL_EXTENSION.getExtension()) || fileName.endsWith(FileExtension.EXE_EXTENSION.getExtension()))
                && Paths.get(file.getPath()).toFile().exists();
    }

    @Override
    protected boolean isNotSharedLibrary(String fileName) {
        // Only the .so test lowercases the name, so "X.SO" counts as a shared library while the
        // dylib test depends on exact case.
        return !fileName.toLowerCase().endsWith(FileExtension.SO_EXTENSION.getExtension()) &&
                !fileName.endsWith(FileExtension.DYLIB_EXTENSION.getExtension());
    }

    /**
     * Has no effect for .NET; every argument is ignored.
     */
    @Override
    protected void handleResult(Collection<DependencyInfo> dependencies, Path path, AnalysisVulnerabilityElements analysisVulnerabilityElements, GlobalVulnerabilityAnalysisResult globalResult) {

    }

    @Override
    @SneakyThrows
    public Map<DependencyKey, Set<String>> resolveDependencies(List<DependencyInfo> dependencyInfoList, AnalysisVulnerabilityElements analysisVulnerabilityElements,
                                                               String agentLog, File workingDir, AnalysisRequest request, Map<Path, String> project2Dlls) {
        logger.log("start filter Dependencies Without Sha1 ... ");
        // After this step each remaining dependency has at least one of the two hashes, which
        // collectSha1Paths relies on for its key.
        removeDependenciesWithoutSha(dependencyInfoList);
        // The exporter stage runs only when elements are keyed by hash; otherwise the metadata
        // collection and the element check still run below.
        if (!analysisVulnerabilityElements.getSha1ToElements().isEmpty()) {
            logger.log("start fill Dot Folder ... ");
            // The predicate accepts only commands mentioning both DotnetPrioritize and publish;
            // the canonical path resolves any ".." in the located folder.
            String dotNetFolder = dotFolderLocator.locate(analysisContext.baseDirectory, agent, ToolType.DotNet.toString(), "dotNet", "../dotNet", this::isDotnetPrioritizeCommand).resolve("DotnetPrioritize").toFile().getCanonicalPath();
            // The detected framework is pushed to the already running exporter before any query
            // reaches it.
            frameworkResolver = DotnetFrameworkDetector.detectFramework();
            ((ExporterProcess)this.exporterProcess).setFrameworkResolver(frameworkResolver);
            logger.log("DotnetFrameworkResolver: " + frameworkResolver);

            this.prioritizeTypeDependencyPath = Paths.get(dotNetFolder, "PrioritizeTypeDependency");
            // PrioritizeArParser is the sibling folder of PrioritizeTypeDependency under the
            // DotnetPrioritize folder.
            this.prioritizeArParserPath = Paths.get(this.prioritizeTypeDependencyPath.toString(), "../PrioritizeArParser");
            ((ExporterProcess)this.exporterProcess).options.setPath(dotNetFolder);

            String args = ExporterOptions.DEFAULT_OPTIONS.defaultArgs();
            // out is the sibling "out" folder of workingDir, e.g. "/w/dots" gives "/w/out".
            File out = Paths.get(workingDir.getCanonicalPath(), "../out").toFile().getCanonicalFile();
            workingDir.mkdirs();
            // "../out" resolved from out lands back in the same folder:
            // "/w/out/../out/imports.json" is the file "/w/out/imports.json".
            this.importsJsonPath = Paths.get(out.getCanonicalPath(), "../out" + File.separatorChar+ "imports.json").toAbsolutePath().toString();
            this.fullTypeNamesPath = Paths.get(out.getCanonicalPath(), "../out" + File.separatorChar+ "fullTypeNames.json").toAbsolutePath().toString();
            // Written before the exporter runs because its path is one of the exporter's
            // arguments.
            String sitePackagePath = writeSitePackagesJson(dependencyInfoList, out);
            // The target is workingDir's parent, e.g. "/w" for "/w/dots".
            String targetFile = workingDir.getParentFile().toPath().toString();
            // Argument order: agent log, site-packages JSON, target folder, default options.
            String[] exporterCommandArgs = new String[]{agentLog, sitePackagePath, targetFile, args};

            this.agent.log("DotNet Type dependency analysis: executing in " + this.prioritizeTypeDependencyPath + " Args= " + String.join(" ", exporterCommandArgs));
            DotNetExporterCommand command = new DotNetExporterCommand(this.prioritizeTypeDependencyPath.toString(), this.frameworkResolver, exporterCommandArgs);
            File dotsFolder = this.prioritizeTypeDependencyPath.toFile();
            try {
                // Runs with the PrioritizeTypeDependency folder as its working folder; non-empty
                // output goes to its own file, and a failed write is only logged.
                String exporterOutput = command.run(dotsFolder);
                if (!Strings.isNullOrEmpty(exporterOutput)) {
                    try {
                        logger.infoInNewFile(exporterOutput, "dotnet_dot_exporter_output.txt");
                    } catch (IOException e) {
                        logger.error("Failed writing dotnet dot-exporter output to file", e);
                    }
                }
            } catch (RuntimeException e) {
                if (e.getMessage() != null && e.getMessage().contains("ICSharpCode.Decompiler.Metadata.PEFileNotSupportedException: PE file does not contain any managed metadata")) {
                    this.agent.error(MessageCode.EUA190, "", "Invalid dotnet target file: PE file does not contain any managed metadata");
                }
                throw e;
            }
            // The exporter produces fullTypeNames.json, so this read must follow the command run
            // above.
            Map typeMap = VulnerabilityResultMapper.readJsonMap(this.fullTypeNamesPath);
            ((ExporterProcess)this.exporterProcess).typeMap = typeMap;
            this.agent.log("DotNet Type dependency analysis: dots in folder " + workingDir.getCanonicalPath() + " : " + workingDir.listFiles().length);
        }

        logger.log("start get Imprecise Entries ... ");
        // Runs whether or not the exporter stage ran.
        Map<DependencyKey, Set<String>> dependencyModulesResult = analyzeDependencies(request, getAgentLog(), project2Dlls);

        logger.log("start update NotExistingElements ... ");
        updateNotExistingElements(dependencyInfoList, analysisVulnerabilityElements, this::reportElement);

        return dependencyModulesResult;
    }

    /**
     * Matches are collected before removeAll so the list is not changed while it is streamed; each
     * removed entry is logged with EUA010.
     */
    private void removeDependenciesWithoutSha(List<DependencyInfo> dependencyInfoList) {
        dependencyInfoList.removeAll(dependencyInfoList.stream()
                .filter(info -> info.getSha1() == null && info.getAdditionalSha1() == null)
                .peek(info -> agent.error(MessageCode.EUA010, info.getArtifactId(), " missing both sha1 and additionalSha1"))
                .collect(Collectors.toList()));
    }

    /**
     * Builds hash-to-canonical-paths, then keeps each distinct vulnerability whose hash has at
     * least one DLL path; collecting into a set merges a vulnerability listed under several
     * hashes.
     */
    private void updateNotExistingElements(List<DependencyInfo> dependencyInfoList, AnalysisVulnerabilityElements analysisVulnerabilityElements, BiConsumer<AnalysisLibVulnerability, VulnerableElement> reportVulnerableElement) {
        Map<AnalysisLibVulnerability, Collection<String>> missingSha1Vulnerabilities = new HashMap<>();
        Map<String, Collection<String>> allProjectsSha1Paths = collectSha1Paths(dependencyInfoList);
        analysisVulnerabilityElements.getSha1ToElements().values().stream().flatMap(Collection::stream)
                .collect(Collectors.toSet())
                .forEach(vulnerability -> {
                    Collection<String> dllPaths;
                    if ((dllPaths = allProjectsSha1Paths.get(vulnerability.getSha1())) != null && !dllPaths.isEmpty()) {
                        missingSha1Vulnerabilities.putIfAbsent(vulnerability, dllPaths);
                    }
                });

        missingSha1Vulnerabilities.forEach((vulnerability, dllPaths) -> {
            Set<VulnerableElement> elements = vulnerability.getElements();
            // Whitelisted vulnerabilities are skipped entirely.
            if (!vulnerability.isWhitelisted()) {
                for (VulnerableElement e : elements) {
                    String qName = e.getElement();
                    // A leading dot is dropped, then ":" splits class from member: ".Ns.Cls:Run"
                    // gives class "Ns.Cls" and member "Run"; without ":" the member is null and
                    // only the class must exist.
                    if (qName.startsWith(".")) {
                        qName = qName.substring(1);
                    }
                    String[] split = qName.split(":");
                    String clsName = split.length > 0 ? split[0] : qName;
                    String memberName = split.length > 1 ? split[1] : null;

                    // If no path matches the element's own hash, every path for the
                    // vulnerability's hash is searched.
                    List<String> paths = sha1Index.findPaths(dllPaths, e.getSha1());
                    Collection<String> actualPaths;
                    if (!paths.isEmpty()) {
                        logger.log("Found matching dll paths by sha1 : " +  paths);
                        actualPaths = paths;
                    }else {
                        actualPaths = dllPaths;
                    }

                    // Runs for each missing element, so one vulnerability can be recorded and
                    // reported more than once.
                    if (!isClassInDlls(clsName, memberName, actualPaths)) {
                        if (!vulnerability.isWhitelisted()) {
                            vulnerabilityReporter.recordWhitelisted(this.reportTarget, vulnerability);
                        }
                        reportVulnerableElement.accept(vulnerability, e);
                    }
                }
            }
        });
    }

    /**
     * Key is the primary hash, else the additional one; dependencies sharing a key merge their
     * paths, and one with no modules still gets an empty set, which updateNotExistingElements
     * skips.
     */
    @SneakyThrows
    private Map<String, Collection<String>> collectSha1Paths(List<DependencyInfo> dependencyInfoList) {
        Map<String, Collection<String>> sha1dllPaths = new HashMap<>();
        for (DependencyInfo info : dependencyInfoList) {
            String sha1;
            if ((sha1 =info.getSha1()) == null) {
                sha1 = info.getAdditionalSha1();
            }
            sha1dllPaths.putIfAbsent(sha1, new HashSet<>());
            for (String dllPath : info.getDependencyModulesToPaths().values()) {
                try {
                    // A path that cannot be made canonical stops the whole analysis with
                    // AnalysisException.
                    sha1dllPaths.get(sha1).add(new File(dllPath).getCanonicalPath());
                } catch (IOException e) {
                    agent.log("Cannot find dll: " + dllPath);
                    throw new AnalysisException(e.getMessage());
                }
            }
        }
        return sha1dllPaths;
    }

    /**
     * Each DLL is queried in turn for the class; the first one declaring it returns true.
     * Exceptions are collected rather than thrown so later DLLs are still tried, and appear in the
     * log only when none match.
     */
    private boolean isClassInDlls(String className, String methodName, Collection<String> dllPaths) {
        Set<Exception> exceptions = new HashSet<>();
        for (String dllPath : dllPaths) {
            try {
                ARType arFile = exporterProcess.execute(new TypeQuery(dllPath, className),
                        importsJsonPath, this.prioritizeArParserPath.toFile()).getARFile();
                if (hasDeclaration(arFile, className, methodName)) {
                    return true;
                }
            } catch (Exception e) {
                exceptions.add(e);
            }
        }
        agent.log(String.format("Couldn't find %s:%s in DLLs: %s.\nExceptions: %s", className, methodName, dllPaths, exceptions));
        return false;
    }

    /**
     * Looks among direct class and method declarations for one whose name equals className
     * exactly. If it exists and the member is null or declared, the result is true; otherwise the
     * search recurses depth-first into direct subtypes.
     */
    private boolean hasDeclaration(ARType arClass, String className, String methodName) {
        Set<ARType> allClasses = arClass.getDeclarations().stream()
                .filter(declaration -> declaration instanceof ARClass || declaration instanceof ARMethod)
                .collect(Collectors.toSet());
        ARType currentDeclaration = null;
        if (StringUtils.isNotBlank(className)) {
            currentDeclaration = allClasses.stream()
                    .filter(declaration -> declaration.getName().equals(className)).findFirst().orElse(null);
        }

        if (currentDeclaration != null) {
            final boolean isMemberDefined = methodName == null || isMemberDeclared(methodName, className, currentDeclaration);
            if (isMemberDefined) {
                return true;
            }
        }
        for (ARType declaration : arClass.getDirectSubtypes()) {
            if (hasDeclaration(declaration, className, methodName)) {
                return true;
            }
        }
        return false;
    }

    // A member named like the class itself, a method, or its property accessor counts as declared.
    private static boolean isMemberDeclared(String memberName, String className, ARType declaration) {
        // "Ns.Outer.Foo" gives "Foo"; with no dot lastIndexOf returns -1, so the whole name is
        // kept.
        String simpleClassName = className.substring(className.lastIndexOf(".") + 1);
        if (StringUtils.isNotBlank(memberName) && simpleClassName.equals(memberName)) {
            return true;
        }
        if (StringUtils.isBlank(memberName)) {
            return false;
        }
        Set<String> methodNames = declaration.getDeclarations().stream()
                .filter(member -> member instanceof ARMethod).map(ARType::getName).collect(Collectors.toSet());
        // Property accessors count: member "Count" matches a method "get_Count" or "set_Count";
        // only ARMethod declarations are considered.
        return methodNames.contains(memberName) || methodNames.contains("get_" + memberName)
                || methodNames.contains("set_" + memberName);
    }

    @Override
    public Map<DependencyKey, Set<String>> analyzeDependencies(AnalysisRequest request, String agentLog, Map<Path, String> project2Dlls) {
        // A new MetadataFilter is made for each call.
        MetadataFilter collector = new MetadataFilter();
        return collector.collect(agentLog, request, project2Dlls);
    }


    @Override
    protected Pair<GlobalVulnerabilityAnalysisResult, Boolean> checkVulnerability(AnalysisLibVulnerability vulnerability, int libIndex, float masterLibScore, String assetSha1) {
        // prepare runs before every single vulnerability check.
        this.prepare();
        return vulnerabilityMatcher.checkVulnerability(vulnerability, libIndex, masterLibScore, assetSha1);
    }

    @SneakyThrows
    private String writeSitePackagesJson(List<DependencyInfo> dependencyInfoList, File out) {
        // The JSON always lands in out as site_packages.json, and that path is returned.
        String sitePackagePath = Paths.get(out.getCanonicalPath(), "site_packages.json").toString();
        sitePackagePaths = new HashMap<>();
        dependencyInfoList.forEach(dependencyInfo -> dependencyInfo.getDependencyModulesToPaths().forEach((dep, path) -> {
            File file;
            // Only files that exist are written; a later module with the same dotted name
            // overwrites an earlier one.
            if ((file = new File(path)).exists()) {
                sitePackagePaths.put(toDottedName(dep), file.getAbsolutePath());
            }
        }));

        // try-with-resources closes the writer even if serialization fails.
        try (Writer writer = new FileWriter(sitePackagePath)) {
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            gson.toJson(sitePackagePaths, writer);
        }

        return sitePackagePath;
    }

    private static String toDottedName(String name) {
        // Both the platform separator and '/' become dots, then the last extension is dropped:
        // "lib/net/Foo.dll" gives "lib.net.Foo".
        return FilenameUtils.removeExtension(name.replace(File.separatorChar, '.').replace('/', '.'));
    }

    private boolean isDotnetPrioritizeCommand(String s) {
        return s.contains("DotnetPrioritize") && s.contains("publish");
    }

    @Override
    protected Set<String> flattenValues(Map<DependencyKey, Set<String>> dependencies) {
        // Union of all value sets; duplicates across keys collapse.
        return dependencies.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
    }

    @Override
    protected Set<String> fillDllPaths(Map<DependencyKey, Set<String>> dependenciesMetadata, Map<Path, String> project2Dlls, Map<String, Set<String>> sha1ToModules) {
        // For each key, a project whose path ends with the marker links that project's DLL.
        // Otherwise, if the marker is a module name in sha1ToModules and no project path ends with
        // it, every value in that set is linked. With an empty project2Dlls the loop body never
        // runs, so nothing is linked.
        Set<DependencyKey> metadataKeys = dependenciesMetadata.keySet();
        Set<String> dependencyMetadataSet = sha1ToModules.keySet();
        for (DependencyKey metadata : metadataKeys) {
            String marker = metadata.getMarker();
            // Computed up front so the module-name branch is not taken merely because an earlier
            // project in the loop failed to match.
            boolean markerIsProjectPath = project2Dlls.keySet().stream().anyMatch(path -> path.toString().endsWith(marker));
            for (Map.Entry<Path, String> projectDllPathEntry : project2Dlls.entrySet()) {
                if (projectDllPathEntry.getKey().toString().endsWith(marker)) {
                    linkDependency(sha1ToModules, metadata, projectDllPathEntry.getValue());
                    break;
                }else if (dependencyMetadataSet.contains(marker) && !markerIsProjectPath) {
                    sha1ToModules.get(marker).forEach(uri -> linkDependency(sha1ToModules, metadata, uri));
                    break;
                }
            }
        }
        // Returns the non-null values of every key after linking.
        return metadataKeys.stream().map(DependencyKey::getValues).flatMap(Collection::stream).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    @Override
    protected Map<String, Set<String>> mapSha1ToModules(Collection<DependencyInfo> dependencyInfoList) {
        // Keyed by dotted module name with each owning dependency's getSha1 value; unlike
        // writeSitePackagesJson, paths are not checked for existence and getSha1 is added as is,
        // including null.
        Map<String, Set<String>> sha1ToModules = new HashMap<>();
        dependencyInfoList.forEach(dependencyInfo -> dependencyInfo.getDependencyModulesToPaths().forEach((dep, path) -> {
            String dottedName = toDottedName(dep);
            sha1ToModules.putIfAbsent(dottedName, new HashSet<>());
            sha1ToModules.get(dottedName).add(dependencyInfo.getSha1());
        }));
        return sha1ToModules;
    }

    @Override
    protected boolean keepIfNoUnderscorePaths(AnalysisVulnerabilityElements vulnerabilityElements, String dependencyRegex, DependencyInfo dependencyInfo, boolean keep) {
        // The inherited result is always computed. If the dependency has modules and every module
        // path ends in the underscore extension, the caller's keep is returned instead; with no
        // modules the inherited result is returned.
        boolean matchingPaths = super.keepIfNoUnderscorePaths(vulnerabilityElements, dependencyRegex, dependencyInfo, keep);
        boolean isDependencyWithoutMatch;
        Collection<String> dependencyModulesPaths;
        if (!(dependencyModulesPaths =dependencyInfo.getDependencyModulesToPaths().values()).isEmpty()) {
            boolean underscoreExcluded = true;
            for (String modulePath : dependencyModulesPaths) {
                if (!modulePath.endsWith(FileExtension.UNDERSCORE_EXTENSION.getExtension())) {
                    underscoreExcluded = false;
                    break;
                }
            }
            isDependencyWithoutMatch = underscoreExcluded;
        }else {
            isDependencyWithoutMatch = false;
        }

        return isDependencyWithoutMatch ? keep : matchingPaths;
    }

    @SuppressWarnings("unchecked")
    private void linkDependency(Map sha1ToModules, DependencyKey metadata, String actualPath) {
        bindDependency(sha1ToModules, metadata, actualPath);
    }

    /**
     * Passed to updateNotExistingElements as the reporting callback; it forwards to the inherited
     * reportVulnerableElement.
     */
    private void reportElement(AnalysisLibVulnerability vuln, VulnerableElement e) {
        reportVulnerableElement(vuln, e);
    }
}
