package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

import lorlerix.analysis.utils.ExtractionHelper;
import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Finds the folder of a bundled tool: the system property lorlerix.tools.<toolName> names it when
 * set; otherwise, when running from a jar, the tool's entries are extracted into baseDir/dirName,
 * and else the tool is taken from the fallback folder.
 */
public final class ModuleLocator {

    /** The folder that lorlerix.tools.<toolName> names; null when it is not set. */
    static String toolFolder(String toolName) {
        // Unset gives null, which callers take as no override.
        return System.getProperty("lorlerix.tools." + toolName);
    }

    /** Whether locate extracts the tool from the running jar. */
    static boolean extracts(String toolName) throws URISyntaxException {
        // A set property always wins over extraction, even when running from a jar.
        return toolFolder(toolName) == null && ExtractionHelper.INSTANCE.shouldExtract();
    }

    public Path locate(String baseDir, LoggerQueueSingleton logger, String toolName, String dirName, String fallbackDir,
                       Predicate<String> isToolEntry) throws URISyntaxException, IOException {
        if (!extracts(toolName)) {
            // Here the property is set or there is no jar; fallbackDir is used only when the
            // property is unset.
            String folder = Objects.requireNonNullElse(toolFolder(toolName), fallbackDir);
            logger.log(toolName + " tool folder: " + folder);
            return Paths.get(folder);
        }
        Path target = Paths.get(baseDir, dirName);
        // The running jar is read as a zip; only files whose entry names pass isToolEntry are
        // copied.
        try (ZipFile jar = new ZipFile(ExtractionHelper.INSTANCE.getRunningJarPath())) {
            for (Enumeration<? extends ZipEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory() && isToolEntry.test(entry.getName())) {
                    try (InputStream in = jar.getInputStream(entry)) {
                        // Entries keep their full path under target; parent folders are created as
                        // needed and existing files are overwritten.
                        FileUtils.copyInputStreamToFile(in, new File(target.toFile(), entry.getName()));
                    }
                }
            }
        }
        logger.log(toolName + " tool extracted to: " + target);
        return target;
    }
}
