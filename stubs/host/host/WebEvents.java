// Part of the start: the web view screen's page events (links, pages, popups, downloads, file chooser, video, menus).
package host;

final class WebEvents implements Events {
    @Override
    public boolean play(AppHost host, String name, String value) throws Exception {
        return false;
    }
}
