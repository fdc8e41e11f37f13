/*
 * Holds the settings of one analysis run: the language, the environment, an output folder, a
 * string option map and one Analyzer whose timeouts depend on the language. The accessors fall
 * back to defaults when options is null or lacks the key.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lorlerix.analysis.utils.LoggerQueueSingleton;

public final class AnalysisConfig {

    private static int SHORT_TIMEOUT_MS = 90_000;
    private static int TIMEOUT_MS = 240_000;
    private static int LONG_TIMEOUT_MS = 480_000;
    /**
     * Static fields initialise in textual order, so this is 240_000 / 2 = 120_000, and later
     * changes to TIMEOUT_MS leave it unchanged.
     */
    private static final int HALF_TIMEOUT_MS = AnalysisConfig.TIMEOUT_MS /2;

    public static String PYTHON_LANG = "python";
    public static String JAVA_LANG = "java";
    public static String DOTNET_LANG = "dotnet";
    public static String JAVASCRIPT_LANG = "javascript";
    public static String C_LANG = "c";


    public final String language;
    private final Map<String, Analyzer> analyzersByLanguage = new HashMap<>();
    public final AnalysisType environment;
    private final int maxTimeoutMs;
    private final int minTimeoutMs;
    public Map<String, String> options;
    public String outDir = LoggerQueueSingleton.getInstance().getLorlerixPath().toString() + File.separator + "out";
    public boolean keepDots;

    public AnalysisConfig(String language, AnalysisType environment) {
        this.language = language;

        // Python gets the half timeout, 120_000 ms, as its first value, while every other language
        // gets 240_000 ms; the other two values are the same for all.
        if(language.equals(PYTHON_LANG)) {
            analyzersByLanguage.put(language, new JarAnalysisConfig(HALF_TIMEOUT_MS, LONG_TIMEOUT_MS, SHORT_TIMEOUT_MS));
        }
        else {
            analyzersByLanguage.put(language, new JarAnalysisConfig(TIMEOUT_MS, LONG_TIMEOUT_MS, SHORT_TIMEOUT_MS));
        }

        this.environment = environment;
        maxTimeoutMs = TIMEOUT_MS;
        minTimeoutMs = 180_000;
        keepDots = false;
    }

    public final String getDotFolder() {
        try {
            // Resolves a dots folder beside outDir, e.g. base/out/../dots becomes base/dots; an
            // IOException yields a placeholder string instead of throwing.
            return Paths.get(outDir + File.separator, "../dots")
                    .toFile().getCanonicalPath();
        } catch (IOException e) {
            return "wrong-dot-folder";
        }
    }

    public final int getEuaTimeout() {
        if (options != null && options.containsKey("euaCx100")) {
            // The option value must parse as an int, or Integer.valueOf throws
            // NumberFormatException.
            return Integer.valueOf(options.get("euaCx100"));
        }
        return TIMEOUT_MS; //DEFAULT TIMEOUT
    }

    public final Analyzer getAnalyzer() {
        // The map only ever holds one entry, keyed by the constructor's language.
        return analyzersByLanguage.get(language);
    }

    public final Optional<String> getOption(String key) {
        if (options == null) {
            return Optional.empty();
        }
        String value = options.get(key);
        if (value == null) {
            return Optional.empty();
        }
        return Optional.of(value);
    }
}
