// The start: runs the app under Robolectric, its Android host here, as Android would start it,
// with the local stand-in server running, and prints what the screen then shows.
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.logging", "stderr");
        System.setProperty("start.args", args.length > 0 ? String.join("\n", args) : System.getenv().getOrDefault("START_ARGS", ""));
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
