package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public final class DependencyGraphBuilder {

    private static final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    /**
     * Orders paths by canonical form, so two spellings of one file compare equal and the TreeSets
     * below hold it once. On IOException it returns -1 for both argument orders, so such paths are
     * never equal to anything, even themselves.
     */
    public static Comparator<String> CANONICAL_PATH_ORDER = (first, second) -> {
       try{
           return new File(first).getCanonicalPath().compareTo(new File(second).getCanonicalPath());
       }catch(IOException ex){
           logger.error(String.format("Failed comparing %s and %s by canonical path. \nException: %s",first,second,ex.getLocalizedMessage()));
           return -1;
       }
    };
    /**
     * Work queue for the traversal. Being a sorted set, files are taken in canonical-path order,
     * not in discovery order, and re-adding a pending file is a no-op.
     */
    private final Set<String> pendingFiles = new TreeSet<String>(CANONICAL_PATH_ORDER);
    /**
     * Never cleared, so a second call on the same instance skips every file visited by an earlier
     * call.
     */
    private final  Set<String> visitedFiles = new TreeSet<String>(CANONICAL_PATH_ORDER);

    @SneakyThrows
    private static void appendCanonicalPath(StringBuilder sb, File f) {
        if (f != null) sb.append(f.getCanonicalPath());
    }

    @SneakyThrows
    public final String buildDependencyGraph(String jsMainFile, Set<SourceModule> jsSourceModules, Set<File> jsGlobs) {

        // Resolution of node_modules lookups is bounded to this directory and what lies beneath
        // it.
        File root = toDirectory(jsMainFile);//only the directory

        pendingFiles.add(jsMainFile);
        List<String> dependenciesBuffer = new ArrayList<String>();

        while (pendingFiles.size() > 0) {
            // Take the smallest pending path and remove it before processing, so the loop ends
            // once no new files are added.
            final String currentFilePath = pendingFiles.iterator().next();
            final File currentFile = toDirectory(currentFilePath);
            pendingFiles.remove(currentFilePath);

            // skip files that the globs do not allow
            final boolean filterByGlob = ResolutionRules.isAllowed(jsGlobs, currentFilePath);

            // A file is expanded at most once; files rejected by the globs are dropped without
            // being marked visited.
            if (!visitedFiles.contains(currentFilePath) && filterByGlob) {

                visitedFiles.add(currentFilePath);

                // Rules are computed per file relative to the main file; defaultRules and the
                // extra rules are merged fresh for each file.
                String relativePath = PathRelativizer.relativize(new File(jsMainFile), new File(currentFilePath));
                ResolutionRules.apply(currentFilePath, jsGlobs, relativePath);

                Set<String> rules = new HashSet<String>(ResolutionRules.defaultRules);
                rules.addAll(ResolutionRules.getExtraRules());

                for (String requiredFile : rules) {
                    // Required names may arrive quoted, e.g. 'lodash' becomes lodash before
                    // lookup.
                    requiredFile = requiredFile.replace("'", ""); //strip apostrophes
                    File file = new File(requiredFile);

                    StringBuilder includesBuff = new StringBuilder();
                    // Set to a canonical file path on a direct hit, or to the module's parent
                    // directory when resolved through node_modules.
                    String possibleRequiredFile = null;//canonical path

                    //can find the requiredFile
                    if (file.exists()) {
                        possibleRequiredFile = file.getCanonicalPath();
                        includesBuff.append(possibleRequiredFile);
                        requiredFile = possibleRequiredFile;
                    } else {
                        // node.js modules, try to resolve from node_modules directories
                        possibleRequiredFile = resolveModule(root, currentFile, requiredFile, includesBuff);
                    }

                    if (possibleRequiredFile != null) {
                        String packageRootPath = packageRootPath(possibleRequiredFile);
                        // Only files whose package root maps to one of the given source modules
                        // are followed or emitted as edges.
                        if (ModuleIndex.findModule(packageRootPath).filter(jsSourceModules::contains).isPresent()) {
                            if (ResolutionRules.getRuleMap().containsKey(requiredFile)) {
                                // only the current file's own require resolved to this copy
                                String current = new File(currentFilePath).getCanonicalPath();
                                ResolutionRules.getRuleMap().get(requiredFile).stream().filter(current::equals).forEach(rule -> {
                                    String include = includesBuff.toString();
                                    String dependency = String.format("\"%s\"->\"%s\"", rule, include);
                                    // An edge is written only when the resolved include is a .js
                                    // file, and duplicate edges are skipped; the list keeps
                                    // first-seen order in the output.
                                    if (!dependenciesBuffer.contains( dependency) && include.endsWith(".js")) {
                                        dependenciesBuffer.add(dependency);
                                    }

                                });
                            }

                            // Queued even when no edge was written, so traversal continues into
                            // the module through the file the require resolved to.
                            pendingFiles.add(includesBuff.length() > 0 ? includesBuff.toString() : possibleRequiredFile);
                        }
                    }

                }
            }
        }
        // Output is a Graphviz DOT digraph with one "from"->"to" line per collected edge,
        // CRLF-separated.
        final StringBuilder dotBuffer = new StringBuilder();
        dotBuffer.append("digraph \"DirectedGraph\" {\r\n" +
                "graph [label = \"mydotgrapg\", labelloc=t, concentrate = true];center=true;fontsize=6;" +
                "node [ color=blue,shape=\"box\"fontsize=6,fontcolor=black,fontname=Arial];" +
                "edge [ color=black,fontsize=6,fontcolor=black,fontname=Arial]; \r\n");
        dependenciesBuffer.forEach(dependency -> dotBuffer.append(dependency).append("\r\n"));

        dotBuffer.append("}");

        return dotBuffer.toString();
    }

    private static String packageRootPath(String requiredFile) {
        File f = new File(requiredFile);
        if (!f.toString().contains("node_modules")) {
            //no node_modules directory in filePath (may be our own file)
        } else {
            //filePath contains node_modules directory
            while (!f.toString().endsWith("node_modules") && (!f.getParentFile().toString().endsWith("node_modules")
                    && (!f.getParentFile().getName().startsWith("@")))) {
                f = f.getParentFile();
            }
        }
        return f.getPath();
    }

    /**
     * Searches from subDir upward for the nearest package.json; returns null if none exists or the
     * directory is missing.
     */
    private static File findPackageJson(File subDir) {
        while (subDir != null && subDir.exists()) {
            File f = new File(subDir, "package.json");
            if (f.exists()) {
                return f;
            }

            subDir = subDir.getParentFile();
        }

        return null;
    }

    /**
     * Return File object pointing to path or containing directory, if target is a file.
     */
    private static File toDirectory(String relativeReq) {
        File path = new File(relativeReq);
        if (!path.isDirectory()) {
            path = path.getParentFile();
        }
        return path;
    }

    /**
     * Resolves module path. Works similarly to node.js module lookup :).
     */
    @SneakyThrows
    private static String resolveModule(File root, File currentDir, String requiredName, StringBuilder includes) {
        // node.js module, resolve import from root, node_modules dir
        File module = new File(currentDir, requiredName); // check for file
        module = resolveModuleFile(module);
        if (module != null) {
            appendCanonicalPath(includes, module);
            return module.getParent();
        }

        List<File> modules = nodeModulesDirs(root, currentDir);

        for (File m : modules) {
            // node_modules module import
            File moduleFile = new File(m, requiredName);
            moduleFile = resolveModuleFile(moduleFile);

            if (moduleFile != null) {
                appendCanonicalPath(includes, moduleFile);
                return moduleFile.getParent();
            } else {
                // no module file found, look for a package.json
                File packageJson = findPackageJson(new File(m, requiredName));
                if (packageJson != null && packageJson.isFile()) {
                    // only process if package.json is actually a file
                    File modulePath = packageJson.getParentFile();
                    // get the field main
                    String contents = FileUtils.readFileToString(packageJson);
                    JSONObject json = new JSONObject(contents);

                    if (json.has("main")) {
                        String main = json.getString("main");
                        // if main is there, grab that
                        File moduleMainFile = new File(modulePath, main);
                        appendCanonicalPath(includes, resolveModuleFile(moduleMainFile));
                        // Checks the whole buffer, so this relies on includes being empty on
                        // entry.
                        if (StringUtils.isBlank(includes.toString())) {
                            // main did not resolve to a file, may be a folder, load an index.js
                            File index = new File(moduleMainFile, "index.js");
                            appendCanonicalPath(includes, resolveModuleFile(index));
                        }
                    } else {
                        // no main field found, fill in default
                        File index = new File(modulePath, "index.js");
                        appendCanonicalPath(includes, resolveModuleFile(index));
                    }

                    return packageJson.getParent();
                }
            }
        }
        return null;
    }

    /**
     * Order matches node.js: exact file, then .js, then .json.
     */
    private static File resolveModuleFile(File module) {
        if (module.isFile()) {
            return module;
        }

        File jsModule = new File(module + ".js");
        if (jsModule.isFile()) { // check for file + .js
            return jsModule;
        }

        File jsonModule = new File(module + ".json");
        if (jsonModule.isFile()) { // check for file + .json
            return jsonModule;
        }

        return null;
    }

    /**
     * Returns the node_modules directories from req up to root.
     */
    @SneakyThrows
    private static List<File> nodeModulesDirs(File root, File req) {
        List<File> modules = new LinkedList<File>();

        // build all node_modules paths, from req all the way to root (inclusive)
        File dir = req;

        // keep going up till file system root or limit inside root folder
        while (dir != null && dir.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            if (dir.toPath().getNameCount() <= 0) {
                break;
            }

            if (!dir.getName().equals("node_modules")) {
                modules.add(new File(dir, "node_modules"));
            }
            dir = dir.getParentFile();
        }

        return modules;
    }
}
