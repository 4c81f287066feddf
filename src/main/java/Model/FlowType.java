/*
 * Login or two-factor flow, each tagged with an integer code, 1 or 2.
 */
package Model;

public enum FlowType {
    LOGIN(1),
    TWOFA(2);

    private final int intValue;
    FlowType(int intValue) {
        this.intValue = intValue;
    }
}
