// Part of the start: the server-backed events (bridge messages, sign-in results, push token and messages, updates).
package host;

final class ServerEvents implements Events {
    @Override
    public boolean play(AppHost host, String name, String value) throws Exception {
        return false;
    }
}
