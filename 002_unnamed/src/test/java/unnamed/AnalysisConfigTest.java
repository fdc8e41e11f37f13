/*
 * Checks two things about AnalysisConfig: the timeout of the analyzer it picks for each language,
 * and how its option map overrides the default timeout. It also checks how named options are
 * looked up and where the dot folder lies.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Collections;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class AnalysisConfigTest {

  @Test
  void pythonGetsHalfTheTimeoutOfOtherLanguages() {
    // The returned analyzer is cast to JarAnalysisConfig so its timeout field can be read
    // directly. The test expects python's value to be exactly half of java's.
    JarAnalysisConfig python = (JarAnalysisConfig) new AnalysisConfig("python", AnalysisType.DeepAnalysis).getAnalyzer();
    JarAnalysisConfig java = (JarAnalysisConfig) new AnalysisConfig("java", AnalysisType.DeepAnalysis).getAnalyzer();

    assertEquals(120_000, python.timeout);
    assertEquals(240_000, java.timeout);
  }

  @Test
  void optionsOverrideTheTimeoutAndAreReadByKey() throws Exception {
    AnalysisConfig config = new AnalysisConfig("javascript", AnalysisType.RoughAnalysis);
    assertEquals(240_000, config.getEuaTimeout());
    assertEquals(Optional.empty(), config.getOption("euaCx100"));

    // Replacing the whole option map is enough to change what getEuaTimeout returns. So the
    // timeout is read from the options on each call, not fixed when the config is built.
    config.options = Collections.singletonMap("euaCx100", "5000");

    assertEquals(5000, config.getEuaTimeout());
    assertEquals(Optional.of("5000"), config.getOption("euaCx100"));
    assertEquals(Optional.empty(), config.getOption("other"));
    // The dot folder is the sibling "dots" of outDir, given in canonical form.
    assertEquals(new File(config.outDir, "../dots").getCanonicalPath(), config.getDotFolder());
  }
}
