/*
 * Builds a WALA source module for a node.js file whose input stream wraps the file's code in a
 * CommonJS-style prelude. The module code runs inside a named function, so module, exports,
 * require, __filename and __dirname reach it as parameters. The file is read again on each
 * getInputStream call.
 */
package lorlerix.analysis.rhino.babel.parser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.google.gson.Gson;
import com.ibm.wala.classLoader.SourceFileModule;

/**
 * Reads a node.js file as a module: its code wrapped in a module function, with exactly seven
 * lines before the code.
 */
public class WalaUtil {
    /**
     * NameGetter compares function names with this constant to skip the wrapper function when
     * looking for the function around a line.
     */
    public static final String MODULE_FUNCTION = "nodejsModule";

    public static SourceFileModule getNodejsRequiredSourceModule(File rootDir, File file) {
        // Both paths are made absolute before relativize, which needs both to be of the same kind.
        // For example, rootDir /app and file /app/lib/x.js give lib/x.js.
        String name = rootDir.toPath().toAbsolutePath().relativize(file.toPath().toAbsolutePath()).toString();
        return new SourceFileModule(file, name, null) {
            @Override
            public InputStream getInputStream() {
                try {
                    // Read as UTF-8 on every call, so the stream reflects the file's content at
                    // that moment.
                    String code = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                    // Gson turns each path into a quoted, escaped JavaScript string literal, so
                    // quotes or backslashes in a path keep the prelude valid.
                    Gson gson = new Gson();
                    String wrapped = "// node.js module " + name + "\n"
                            + "var module = { exports: {} };\n"
                            + "var exports = module.exports;\n"
                            + "var __filename = " + gson.toJson(file.getAbsolutePath()) + ";\n"
                            + "var __dirname = " + gson.toJson(file.getAbsoluteFile().getParent()) + ";\n"
                            + "(function " + MODULE_FUNCTION + "(exports, require, module, __filename, __dirname) {\n"
                            + "// module code\n"
                            + code + "\n})(exports, require, module, __filename, __dirname);\n";
                    // Encoded back as UTF-8, the same charset used to read the file.
                    return new ByteArrayInputStream(wrapped.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // The override declares no checked exceptions, so a read failure is rethrown
                    // unchecked.
                    throw new UncheckedIOException(e);
                }
            }
        };
    }
}
