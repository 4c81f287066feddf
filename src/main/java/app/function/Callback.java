/*
 * Single no-argument, no-result action that callers run through invoke.
 */
package app.function;

public interface Callback {
    void invoke();
}
