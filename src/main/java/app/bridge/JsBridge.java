/*
 * Single no-argument callback, onPageError, for implementers to handle a page error.
 */
package app.bridge;

public interface JsBridge {
    void onPageError();
}
