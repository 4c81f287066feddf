/*
 * Message event kinds, defined by one constant, offlineViewDissmissed.
 */
package Model.Enum;

public enum MessageEventType {
    offlineViewDissmissed
}
