/*
 * Turns each progress report into one line on the shared logger and stores nothing. The
 * step-duration report logs exactly as a progress report does.
 */
package unnamed;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/** What the caller hands an analysis to follow its progress; each report is logged. */
public class AgentContext {

    private final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();

    public void reportStep(boolean keepDots, int threads) {
        logger.log(String.format("progress: step done (threads %d, keep dots %b)", threads, keepDots));
    }

    /**
     * The percentage comes before the thread count, as in reportProgress.
     */
    public void reportStepDuration(boolean keepDots, double percentage, int threads) {
        reportProgress(keepDots, percentage, threads);
    }

    public void reportProgress(boolean keepDots, double percentage, int threads) {
        logger.log(String.format("progress: %.1f%% (threads %d, keep dots %b)", percentage, threads, keepDots));
    }
}
