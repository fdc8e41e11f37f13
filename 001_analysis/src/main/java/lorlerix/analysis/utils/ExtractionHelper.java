/*
 * Keeps process-wide settings, as an enum singleton, that decide whether bundled resources come
 * from an extraction folder and which jar counts as the running one. A forced jar path set through
 * setForcedJarPath replaces the code-source location and turns extraction on. Passing null turns
 * it off again.
 */
package lorlerix.analysis.utils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;

public enum ExtractionHelper {
    INSTANCE;

    private Path extractionFolder;
    private boolean shouldForceExtract;
    private File forcedJarPath;

    public boolean shouldExtract() throws URISyntaxException {
        File runningJar = getRunningJarPath();
        // A forced jar path always triggers extraction. Otherwise extraction happens only when
        // running from an existing .jar file whose name does not contain
        // "lorlerix-analysis-nodejs-ast".
        return this.shouldForceExtract || shouldExtractRuntime(runningJar);
    }

    private boolean shouldExtractRuntime(File runningJar) {
        return runningJar.exists() && runningJar.getName().toLowerCase().endsWith(".jar") && !runningJar.getName().contains("lorlerix-analysis-nodejs-ast");
    }

    public File getRunningJarPath() throws URISyntaxException {
        if(!shouldForceExtract) {
            // Without a forced path, this is the location the class was loaded from, which may be
            // a jar file or a classes directory.
            return new File(ExtractionHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        }
        return forcedJarPath;
    }

    public Path getExtractionFolder() throws URISyntaxException, IOException {
        // Null until setExtractionFolder is called.
        return extractionFolder;
    }

    public void setExtractionFolder(Path extractionFolder) {
        this.extractionFolder = extractionFolder;
    }

    public void setForcedJarPath(Path forcedJarPath) throws IOException {
        if(forcedJarPath == null) {
            this.shouldForceExtract = false;
            this.forcedJarPath = null;
        }
        else {
            this.shouldForceExtract = true;
            this.forcedJarPath = forcedJarPath.toFile().getCanonicalFile();
        }
    }
}
