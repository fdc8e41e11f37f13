package lorlerix.analysis.utils;

/**
 * Codes of the messages reported to the user through LoggerQueueSingleton.
 */
public enum MessageCode {
    /**
     * Printed by name in the debug log, as in "EUA280: shown internal".
     */
    EUA010, EUA040, EUA110, EUA115, EUA120, EUA160, EUA190, EUA250, EUA280, EUA540, EUA560
}
