package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.FileUtils;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.VariableName;

/**
 * Runs a language's exporter, an outside program that writes the abstract representation (AR) of
 * one source file as JSON, and reads that JSON into AR nodes. Exporters are found in the folder
 * of the system property "lorlerix.exporters" (by default ../stubs/exporters) as
 * "&lt;ToolType&gt;Exporter", and run as "&lt;exporter&gt; &lt;source&gt; &lt;json&gt;".
 */
public class ExporterFactory {

    /**
     * One exporter per tool for the whole process, made on first use.
     */
    private static final Map<ToolType, ExporterFactory> SHARED = new ConcurrentHashMap<>();

    protected final ToolType tool;
    /**
     * Until set, work files go to the system temp folder and start makes no folder.
     */
    protected String outDir;
    /**
     * Does nothing unless create sets a logger.
     */
    protected Consumer<String> errorLogger = message -> { };
    private final Map<String, ARFile> files = new ConcurrentHashMap<>();

    protected ExporterFactory(ToolType tool) {
        this.tool = tool;
    }

    /** The exporter the language supports share. */
    public static ExporterFactory exporterFor(ToolType tool) {
        // computeIfAbsent makes the exporter once even when threads ask together.
        return SHARED.computeIfAbsent(tool, ExporterFactory::newExporter);
    }

    /** A new exporter writing its work files into outDir and telling errors to the logger. */
    public static ExporterFactory create(ToolType tool, String outDir, Consumer<String> errorLogger) {
        // Not entered into SHARED: it has its own cache and is never what exporterFor returns.
        ExporterFactory exporter = newExporter(tool);
        exporter.outDir = outDir;
        exporter.errorLogger = errorLogger;
        return exporter;
    }

    private static ExporterFactory newExporter(ToolType tool) {
        // Python and DotNet have their own subclasses; every other tool runs the plain exporter
        // program.
        return tool == ToolType.Python ? new PythonExporterFactory() : tool == ToolType.DotNet ? new ExporterProcess() : new ExporterFactory(tool);
    }

    /** Makes the folder of the work files. */
    public void start() {
        if (outDir != null) {
            new File(outDir).mkdirs();
        }
    }

    /** The AR of the file, exported once until reset; namespace is the one its names live in. */
    public ARFile loadFile(String path, String namespace, File workingDir) {
        // Keyed by path alone: a later call with another workingDir gets the AR exported for the
        // first. If the export throws, nothing is cached and the next call runs it again.
        return files.computeIfAbsent(path, key -> export(exporterCommand(), path, workingDir));
    }

    /** The type of that name (plain or with its namespace) that the file declares; null when there is none. */
    public ARType findType(TypeQuery query, String namespace, File workingDir) {
        // With namespace "a.b" and typeName "C", a type named "C" or "a.b.C" matches; the first
        // declared wins.
        return loadFile(query.filepath, namespace, workingDir).getDeclarations().stream()
                .filter(type -> type.getName().equals(query.typeName) || type.getName().equals(namespace + "." + query.typeName))
                .findFirst().orElse(null);
    }

    /**
     * The AR of the queried file, parsed in the parser's folder. Its types carry the full
     * names that imports.json and the type map were written with.
     */
    public ARType execute(TypeQuery query, String importsJsonPath, File arParserDir) {
        // The file itself is returned as the type, through the same cache as loadFile.
        return loadFile(query.filepath, "", arParserDir);
    }

    /** Forgets the exported files. */
    public void reset() {
        files.clear();
    }

    protected String exporterCommand() {
        // The tool's name plus "Exporter" in that folder, made absolute against the process's
        // working directory.
        return Paths.get(System.getProperty("lorlerix.exporters", "../stubs/exporters"), tool + "Exporter").toAbsolutePath().toString();
    }

    /** Runs the command on the source, with the JSON file to write, and reads the AR it wrote. */
    protected ARFile export(String command, String path, File workingDir) {
        PrefixedCommand exporter = new PrefixedCommand();
        exporter.prefix = command;
        // With no workingDir the command keeps its own default directory.
        if (workingDir != null) {
            exporter.directory = workingDir;
        }
        try {
            // A null outDir puts the JSON in the system temp folder.
            File json = File.createTempFile("ar-", ".json", outDir == null ? null : new File(outDir));
            try {
                exporter.runWithArgs(path, json.getPath());
                return readFile(path, JsonParser.parseString(FileUtils.readFileToString(json, StandardCharsets.UTF_8)).getAsJsonObject());
            } finally {
                // Deleted whether the export succeeds or fails.
                json.delete();
            }
        } catch (CommandExitException e) {
            // The exporter's output goes to the logger, then the failure is passed on unchanged.
            errorLogger.accept(e.getMessage() + ": " + e.output);
            throw e;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot export " + path, e);
        }
    }

    /** Builds the file's AR from the exporter's JSON and registers its types. */
    protected ARFile readFile(String path, JsonObject json) {
        ARFile file = new ARFile(path);
        // Bases are linked only after the whole file is read, so a class may name a base declared
        // after it.
        Map<ARClass, JsonArray> bases = new HashMap<>();
        readScope(json, file, bases);
        bases.forEach((cls, names) -> names.forEach(base -> {
            // Every named base gets an Identifier; only a name matching a declared ARClass also
            // becomes a processed superclass.
            cls.getSuperClassExpressions().add(new Identifier(cls, base.getAsString()));
            file.getDeclarations().stream().filter(type -> type instanceof ARClass && type.getName().equals(base.getAsString()))
                    .forEach(type -> cls.getProcessedSuperclasses().add((ARClass) type));
        }));
        // Each declared type is registered under the path and its name.
        file.getDeclarations().forEach(type -> TypeRegistry.register(path, type.getName(), type));
        return file;
    }

    private static void readScope(JsonObject json, ARType scope, Map<ARClass, JsonArray> bases) {
        // Expected keys: declares, assign ({name, value}), calls, and types, each type with name,
        // kind, optional static, output and bases, and its own nested keys.
        names(json, "declares").forEach(name -> scope.addNameToScope(name.getAsString()));
        names(json, "assign").forEach(assign -> scope.add(new Assignment(scope, assign.getAsJsonObject().get("name").getAsString(),
                new Identifier(scope, assign.getAsJsonObject().get("value").getAsString()))));
        names(json, "calls").forEach(call -> scope.add(new MethodInvocation(scope, call.getAsString())));
        for (JsonElement element : names(json, "types")) {
            JsonObject type = element.getAsJsonObject();
            String name = type.get("name").getAsString();
            ARType child;
            // Any kind but "method" is read as a class, an interface when the kind is "interface".
            if (type.get("kind").getAsString().equals("method")) {
                // A missing "static" means an instance method.
                ARMethod method = new ARMethod(name, scope, type.has("static") && type.get("static").getAsBoolean());
                if (type.has("output")) {
                    method.getOutData().add(new VariableName(method, type.get("output").getAsString()));
                }
                child = method;
            } else {
                ARClass cls = new ARClass(name, scope);
                cls.setInterface(type.get("kind").getAsString().equals("interface"));
                bases.put(cls, names(type, "bases"));
                child = cls;
            }
            // Children share the bases map, so bases of nested classes are linked too.
            readScope(type, child, bases);
        }
    }

    private static JsonArray names(JsonObject json, String key) {
        // An absent key reads as empty, so every section is optional.
        return json.has(key) ? json.getAsJsonArray(key) : new JsonArray();
    }
}
