/*
 * Checks that DotnetFrameworkDetector picks its framework from the SDK folders found beside the
 * dotnet script in target/dotnet-host. SDK folders are added one by one between calls, and the
 * result is read after each step.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/** The stand-in dotnet host is copied to target/dotnet-host, which the build puts first on PATH. */
class DotnetFrameworkDetectorTest {

  @Test
  void theInstalledSdkDecidesTheFramework() throws Exception {
    Path host = Paths.get("target", "dotnet-host");
    // The host folder is deleted first, so the sdk folder starts empty whatever earlier tests left
    // behind.
    FileUtils.deleteDirectory(host.toFile());
    Files.createDirectories(host.resolve("sdk"));
    Files.copy(Paths.get("..", "stubs", "dotnet", "dotnet"), host.resolve("dotnet"), StandardCopyOption.COPY_ATTRIBUTES);

    // With no SDK folders at all, the detector falls back to DEFAULT_FRAMEWORK.
    assertEquals(DotnetFrameworkDetector.DEFAULT_FRAMEWORK, DotnetFrameworkDetector.detectFramework());

    new File(host.toFile(), "sdk/5.0.100").mkdir();
    new File(host.toFile(), "sdk/3.1.426").mkdir();
    // With SDKs 5.0.100 and 3.1.426 present, the expected framework is NETCOREAPP3_0.
    assertEquals(FrameworkResolver.NETCOREAPP3_0, DotnetFrameworkDetector.detectFramework());

    new File(host.toFile(), "sdk/2.1.818").mkdir();
    // Adding the older 2.1.818 SDK changes the result to NETCOREAPP2_1.
    assertEquals(FrameworkResolver.NETCOREAPP2_1, DotnetFrameworkDetector.detectFramework());
  }
}
