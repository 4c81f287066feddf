/*
 * Single no-argument callback that implementers run when the connection is restored.
 */
package listeners;

public interface ScrollListener {
    void onConnectionRestored();
}
