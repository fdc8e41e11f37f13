package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * The modules a JavaScript file requires ("rules"): package names as written, relative paths as
 * the canonical path of the file they resolve to. The rule map keeps, for each rule, the files
 * that require it.
 */
public final class ResolutionRules {

    /** Rules every file is taken to require. */
    public static final Collection<String> defaultRules = Collections.emptySet();

    /** A require or import (group 1 names the module), or a comment or string literal, which is skipped. */
    private static final Pattern REQUIRE = Pattern.compile("(?:\\brequire\\s*\\(|\\bimport\\s*\\(?|\\bfrom)\\s*['\"]([^'\"]+)['\"]"
            + "|//[^\\n]*|/\\*[\\s\\S]*?\\*/|'(?:\\\\.|[^'\\\\\\n])*'|\"(?:\\\\.|[^\"\\\\\\n])*\"|`(?:\\\\.|[^`\\\\])*`");
    /**
     * Keyed by rule; each value holds the canonical paths of the files that require it, in
     * first-seen order. The map is static and shared, so it gathers the rules of every apply call.
     */
    private static final Map<String, Set<String>> ruleMap = new ConcurrentHashMap<>();
    /**
     * Replaced whole by each apply call, so it holds only the rules of the last file read.
     */
    private static Set<String> extraRules = Collections.emptySet();

    private ResolutionRules() {
    }

    /** Whether the globs let the traversal into the file; no glob allows every file. */
    public static boolean isAllowed(Set<File> jsGlobs, String filePath) {
        // Each glob is matched against the whole path string as given, not against a suffix of it.
        return jsGlobs.isEmpty() || jsGlobs.stream().anyMatch(
                glob -> FileSystems.getDefault().getPathMatcher("glob:" + glob.getPath()).matches(Paths.get(filePath)));
    }

    /** Reads the rules of a .js file; relativePath is its place relative to the main file. */
    public static void apply(String currentFilePath, Set<File> jsGlobs, String relativePath) throws IOException {
        // A missing file or a file not ending in .js leaves this set empty, and that empty set
        // still replaces the previous rules.
        Set<String> rules = new HashSet<>();
        File current = new File(currentFilePath);
        if (current.isFile() && current.getName().endsWith(".js")) {
            Matcher matcher = REQUIRE.matcher(FileUtils.readFileToString(current, StandardCharsets.UTF_8));
            while (matcher.find()) {
                // Comments and string literals match with no group 1. Matching them consumes them,
                // so a require written inside one is not counted.
                if (matcher.group(1) == null) {
                    continue;
                }
                String rule = toRule(current.getParentFile(), matcher.group(1));
                rules.add(rule);
                // The set keeps one entry per file, however often that file requires the rule.
                ruleMap.computeIfAbsent(rule, key -> new LinkedHashSet<>()).add(current.getCanonicalPath());
            }
        }
        extraRules = rules;
    }

    public static Collection<String> getExtraRules() {
        return extraRules;
    }

    public static Map<String, Set<String>> getRuleMap() {
        return ruleMap;
    }

    private static String toRule(File dir, String required) {
        // Anything not starting with "." is a package name and stays as written.
        if (!required.startsWith(".")) {
            return required;
        }
        try {
            return ResolverRegistry.fallbackResolver.resolve(dir, new File(required)).getFile().getPath();
        } catch (RuntimeException e) {
            return required;
        }
    }
}
