package unnamed;

import java.net.URISyntaxException;
import java.util.spi.ToolProvider;

/** Whether the tools of the archive analysis can run here. */
public final class ToolAvailability {

    private ToolAvailability() {
    }

    /** The JDK's jdeps writes the class dependencies the analysis reads. */
    public static boolean isAvailable() throws URISyntaxException {
        // Only jdeps is looked up. A runtime without the jdk.jdeps module reports false.
        return ToolProvider.findFirst("jdeps").isPresent();
    }
}
