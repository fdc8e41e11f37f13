package lorlerix.analysis.utils;

/**
 * One logged message: a plain log line, or a coded error with the text shown to the user.
 */
public class ViaMessage {
    private final String internalMessage;
    private final MessageCode messageCode;
    private final String displayedToUser;

    public ViaMessage(String message) {
        // A plain message has no code and no text for the user.
        this(message, null, null);
    }

    public ViaMessage(String internalMessage, MessageCode messageCode, String displayedToUser) {
        this.internalMessage = internalMessage;
        this.messageCode = messageCode;
        this.displayedToUser = displayedToUser;
    }

    public String getViaDebugLogFormat() {
        // Example: EUA280, "shown" and "internal" give "EUA280: shown internal".
        return String.format("%s: %s %s", messageCode, displayedToUser, internalMessage);
    }

    @Override
    public String toString() {
        // A null code prints only the message, with no null fields.
        return messageCode == null ? internalMessage : getViaDebugLogFormat();
    }
}
