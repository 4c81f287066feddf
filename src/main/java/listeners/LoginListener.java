/*
 * Single no-argument callback that implementers run when fullscreen is exited.
 */
package listeners;

public interface LoginListener {
    void onFullscreenExited();
}
