/*
 * Turns a source file into a Rhino AST whose line numbers point at that source. build runs a
 * Node.js script on the file through run, reads the module that WalaUtil returns for the
 * transpiled file and copies it into a temporary file beside it. It then parses that copy in
 * buildRhinoAst and remaps lines with LinesMapping, using the _transpiled.map file beside the
 * source. Trees are cached per source file, and parse errors collect in the shared errors map by
 * thread name and source name.
 */
package lorlerix.analysis.rhino.babel.parser;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.ibm.wala.classLoader.ModuleEntry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.ast.AstRoot;

import lorlerix.analysis.utils.CommandLineProcess;
import lorlerix.analysis.utils.ExtractionHelper;
import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;

public class Parser {
    /**
     * Passed to LinesMapping as the delta subtracted from every Rhino line before the map lookup.
     */
    private static final int DEFAULT_WALA_OFFSET = 7;
    /**
     * Thread name → source name → distinct error entries; buildRhinoAst only touches the inner map
     * stored under the current thread's name.
     */
    public static Map<String, Map<String, Set<String>>> errors = new ConcurrentHashMap<>();
    /**
     * Holds at most 1000 trees keyed by source File; entries beyond that size are evicted.
     */
    private static Cache<File, AstRoot> astCache = CacheBuilder.newBuilder().maximumSize(1000).build();
    private static ExtractionHelper extractionHelper = ExtractionHelper.INSTANCE;

    public static AstRoot build(File file, File newFile, File rootDir) throws ExecutionException {
        // Guava runs this loader only on a miss and makes concurrent callers for the same key wait
        // for it. Checked exceptions come back wrapped in ExecutionException, and nothing is
        // cached when the loader throws.
        return astCache.get(file, () -> {
            Parser.run(file);
            ModuleEntry newSource = WalaUtil.getNodejsRequiredSourceModule(rootDir, newFile);
            StringBuilder buffer = new StringBuilder();
            int ch;
            try (Reader newsourceReader = new InputStreamReader(newSource.getInputStream())) {
                while ((ch = newsourceReader.read()) != -1) {
                    buffer.append((char) ch);
                }
            }

            // The copy is created in newFile's folder, with an underscore prefix and a suffix of
            // __EUA__ plus newFile's name.
            File tempFile = File.createTempFile("______", "__EUA__" + newFile.getName(), newFile.getParentFile());
            String outmapping = null;
            AstRoot astRoot = null;
            try {
                try (BufferedWriter writer = Files.newBufferedWriter(tempFile.toPath())) {
                    writer.write(buffer.toString());
                }
                // The tree is named after the original file, not the temporary copy.
                astRoot = buildRhinoAst(tempFile.getCanonicalPath(), file.getName());
                String canonicalPath = file.getCanonicalPath();
                // Example: source /p/app.ts gives /p/app_transpiled.map.
                outmapping = canonicalPath.substring(0, canonicalPath.lastIndexOf(".")) + "_transpiled.map";

                new LinesMapping(astRoot, new File(outmapping), DEFAULT_WALA_OFFSET, rootDir);
            } catch (Exception ex) {
                LoggerQueueSingleton.getInstance().log(MessageCode.EUA110 + ": " + file.toString() + "failed to convert");
                throw ex;
            } finally {
                tempFile.delete();
                newFile.delete();
                if (outmapping != null) {
                    new File(outmapping).delete();
                }
            }
            assert (astRoot != null);
            return astRoot;
        });
    }

    /** The file the transpiler writes for a source: its path minus the extension, plus "_transpiled.js". */
    public static File transpiledFileOf(File file) {
        String path = file.getPath();
        return new File(path.substring(0, path.lastIndexOf('.')) + "_transpiled.js");
    }

    private static AstRoot buildRhinoAst(String file, String sourceName) throws IOException {
        // Lines are rejoined with the platform line separator after shebang lines are commented
        // out; the line count stays the same, so line numbers are unchanged.
        String fileContent = String.join(System.lineSeparator(), getFileLines(file));
        AstRoot top = null;
        Reporter reporter = new Reporter();
        CompilerEnvirons compilerEnv = new CompilerEnvirons();
        compilerEnv.setErrorReporter(reporter);
        compilerEnv.setReservedKeywordAsIdentifier(true);
        compilerEnv.setIdeMode(true);
        top = (new org.mozilla.javascript.Parser(compilerEnv, compilerEnv.getErrorReporter())).parse(fileContent, file, 1);
        // the source name is set to the original file name with a ".js" extension
        if (sourceName.endsWith(".js")) {
            sourceName = FilenameUtils.removeExtension(sourceName);
        }
        // A trailing .js is dropped and then re-added, so app.js stays app.js while app.ts becomes
        // app.ts.js, resolved in the temporary file's folder.
        top.setSourceName(new File(new File(file).getParent(), sourceName + ".js").getCanonicalPath());
        new SourceNameChanger(top, sourceName).toString();

        // collect parse errors per thread and source name
        if (reporter.getErrors().size() > 0) {
            // Creates the per-thread map and per-source set on first use, then adds this parse's
            // errors, so repeated parses merge without duplicates.
            if (!Parser.errors.containsKey(Thread.currentThread().getName())) {
                Parser.errors.put(Thread.currentThread().getName(), new HashMap<>());
            }
            if (!Parser.errors.get(Thread.currentThread().getName()).containsKey(sourceName)) {
                Parser.errors.get(Thread.currentThread().getName()).put(sourceName, new HashSet<>());
            }
            Parser.errors.get(Thread.currentThread().getName()).get(sourceName).addAll(reporter.getErrors());
        }
        return top;
    }

    public static File run(File file) throws Exception {
        String appdir = System.getProperty("user.dir");
        String javascriptParser = getJSParserPath();
        // Runs node with the parser script and the source's canonical path, from the JVM working
        // directory. A nonzero exit throws with the argument list as JSON; otherwise the same File
        // is returned.
        String args[] = {"node", javascriptParser, file.getCanonicalPath()};
        String appDirectory = Paths.get(appdir).toAbsolutePath().toString();

        CommandLineProcess buildProcess = new CommandLineProcess(appDirectory, args);
        int exitCode = buildProcess.execute();
        if (exitCode != 0) {
            throw new Exception("Can not run: " + new Gson().toJson(args));
        }

        return file;
    }

    public static String getJSParserPath() throws URISyntaxException, IOException {
        String parserPathSuffix = "NodeJsJavaScriptAST/javaScriptParser.js";
        String basePath;
        // When extracting, the script is taken from under the extraction folder; otherwise it
        // comes from under the parent of the working directory. For example, working directory
        // /w/app gives /w/NodeJsJavaScriptAST/javaScriptParser.js.
        if (extractionHelper.shouldExtract()) {
            basePath = Paths.get(extractionHelper.getExtractionFolder().toString()).toString();
        } else {
            basePath = Paths.get("../").toFile().getCanonicalPath();
        }
        return Paths.get(basePath).resolve(parserPathSuffix).toFile().getCanonicalPath();
    }

    private static List<String> getFileLines(String file) throws IOException {
        return Files.readAllLines(Paths.get(file)).stream().map(x -> commentShebangs(x))
                .collect(Collectors.toList());
    }

    private static String commentShebangs(String line) {
        // Any line starting with #!, not only the first, becomes a // comment in place.
        if (line.startsWith("#!")) {
            return "//" + line;
        }

        return line;
    }
}
