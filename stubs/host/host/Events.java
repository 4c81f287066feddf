// Part of the start: one area's page and system events, played into the running app by name.
package host;

public interface Events {
    /** Plays the event and returns true, or returns false when the name is not this area's. */
    boolean play(AppHost host, String name, String value) throws Exception;

    /** Prints what this area shows besides the screen (e.g. home-screen widgets); nothing by default. */
    default void print(AppHost host) throws Exception {
    }
}
