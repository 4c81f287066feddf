/*
 * Holds one MessageEventType, set at construction and read back through getType.
 */
package app.session;

import Model.Enum.MessageEventType;

public class EventTypeHolder {
    private final MessageEventType type;

    public EventTypeHolder(MessageEventType type) {
        this.type = type;
    }

    public MessageEventType getType() {
        return type;
    }
}
