/*
 * Tests the shared logger. Coded errors go to the log file and the message queue even with file
 * writing off. Plain lines reach the file only when writing is on. infoInNewFile writes JSON under
 * a data folder.
 */
package lorlerix.analysis.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggerQueueSingletonTest {

    /**
     * The instance is shared across tests, so the queue size is read before acting rather than
     * assumed.
     */
    private final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();

    @TempDir
    Path dir;

    /**
     * The singleton keeps the writing switch across tests, so it is turned off after each one.
     */
    @AfterEach
    void reset() {
        logger.setShouldWriteToFile(false);
    }

    @Test
    void codedErrorsAreAlwaysWrittenAndQueued() throws Exception {
        // Points the log file and data folder at this test's own folder.
        logger.setNewTempPath(dir);
        int queued = logger.getMessages().size();

        // The file line follows ViaMessage's debug format, giving "EUA280: shown internal".
        logger.error(MessageCode.EUA280, "shown", "internal");

        assertTrue(Files.readString(logger.getFilename()).contains("EUA280: shown internal"));
        // The coded error adds exactly one message to the queue.
        assertEquals(queued + 1, logger.getMessages().size());
        assertTrue(logger.hasErrors());
    }

    @Test
    void plainLogLinesAreWrittenOnlyWhenEnabled() throws Exception {
        logger.setNewTempPath(dir);
        // This relies on writing being off, as reset leaves it, so a plain log creates no file at
        // all.
        logger.log("hidden line");
        assertFalse(Files.exists(logger.getFilename()));

        logger.setShouldWriteToFile(true);
        // warn lines are written with the prefix "warn ->".
        logger.warn("shown line");

        String log = Files.readString(logger.getFilename());
        assertTrue(log.contains("warn -> shown line"));
        // The earlier hidden line was dropped, not held back for later writing.
        assertFalse(log.contains("hidden line"));
    }

    @Test
    void infoInNewFileWritesJsonUnderData() throws Exception {
        logger.setNewTempPath(dir);

        // The map is written as JSON to data/dump.json under the temp path; the spaced "key":
        // "value" form shows pretty printing.
        logger.infoInNewFile(Collections.singletonMap("key", "value"), "dump.json");

        assertTrue(Files.readString(dir.resolve("data").resolve("dump.json")).contains("\"key\": \"value\""));
    }
}
