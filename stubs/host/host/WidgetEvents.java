// Part of the start: the home-screen widget's events (updates, resizes, schedule broadcasts).
package host;

final class WidgetEvents implements Events {
    @Override
    public boolean play(AppHost host, String name, String value) throws Exception {
        return false;
    }
}
