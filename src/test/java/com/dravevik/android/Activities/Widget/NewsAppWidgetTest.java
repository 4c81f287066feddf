/*
 * Robolectric tests that drive the news home-screen widget through host helpers: they place
 * widgets with a height, resize them, broadcast the widget's auto-update action and tap rows, then
 * read each rendered row as "title | age" text. The LocalServer started in setUp records every
 * request, so tests can check both what the widget shows and whether it went to the network. The
 * offline and bad-data cases depend on news that an earlier placement cached, and the last test
 * calls the row-count and age helpers directly.
 */
package com.dravevik.android.Activities.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.dravevik.android.Activities.WebViewActivity;
import com.dravevik.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import Model.NewsWidget.NewsItem;
import host.LocalServer;
import host.WidgetEvents;

@RunWith(RobolectricTestRunner.class)
public class NewsAppWidgetTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private LocalServer server;

    @Before
    public void setUp() {
        // reset runs right after start so that request checks only see requests made from this
        // point on.
        server = LocalServer.start();
        server.reset();
    }

    /**
     * Turns the rendered rows of widget id into plain strings, one per row, in display order.
     */
    private List<String> rows(int id) throws Exception {
        List<String> texts = new ArrayList<>();
        for (View row : WidgetEvents.rows(app, id)) texts.add(WidgetEvents.text(row));
        return texts;
    }

    @Test
    public void placedWidgetsShowLatestNewsByHeightAndRowTapOpensArticle() throws Exception {
        // Heights 250 and 550 fall under the thresholds checked in the last test: 250 is at most
        // 300 and gives 2 rows, and 550 is above 500 and gives 6.
        WidgetEvents.place(app, 1, 250);
        WidgetEvents.place(app, 2, 550);

        assertTrue(server.requests().contains("GET /en/api/articles/latest"));
        assertEquals(List.of("Spring sale starts today on hundreds of games | Just now",
                "Release date announced for the next big RPG | 1 minute ago"), rows(1));
        List<String> ages = new ArrayList<>();
        // Keeps only the age part of each row: indexOf finds the " | " separator and +3 skips its
        // three characters.
        for (String row : rows(2)) ages.add(row.substring(row.indexOf(" | ") + 3));
        assertEquals(List.of("Just now", "1 minute ago", "25 minutes ago", "1 hour ago", "5 hours ago", "1 day ago"), ages);

        // The row index is zero-based, so 1 taps the second row, the release-date article, which
        // is why the expected URL carries id 9102.
        WidgetEvents.tap(app, 1, 1);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://news.storefront.example/en/articles/9102-release-date-announced-for-the-next-big-rpg"
                + "?utm_source=ignewsapp&utm_medium=widget&utm_campaign=9102", started.getStringExtra("url"));
    }

    @Test
    public void resizingRendersTheWidgetAgainWithTheNewCount() throws Exception {
        WidgetEvents.place(app, 1, 250);
        // 450 lies in the 401–500 band, so the resized widget should render 5 rows instead of the
        // first 2.
        WidgetEvents.resize(app, 1, 450);

        assertEquals(5, rows(1).size());
    }

    @Test
    public void offlineShowsCachedNewsElseEmptyView() throws Exception {
        // 350 lies in the 301–400 band, which gives 4 rows.
        WidgetEvents.place(app, 1, 350);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Clearing the active network's capabilities makes the device look offline to the widget.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
        // The request count is taken here so the next check proves that the update made no network
        // call.
        int requests = server.requests().size();

        WidgetEvents.broadcast(app, new Intent(NewsAppWidget.Companion.getACTION_AUTO_UPDATE()));
        assertEquals(4, rows(1).size());
        assertEquals(requests, server.requests().size());

        // Clearing this preferences file removes the cached news, so the next offline update has
        // nothing to show and must fall back to the empty view.
        app.getSharedPreferences("group.dravevik.news.widget.storage", 0).edit().clear().commit();
        WidgetEvents.broadcast(app, new Intent(NewsAppWidget.Companion.getACTION_AUTO_UPDATE()));
        assertTrue(rows(1).isEmpty());
        View empty = shadowOf(android.appwidget.AppWidgetManager.getInstance(app)).getViewFor(1).findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void newsThatDoesNotParseServesTheCache() throws Exception {
        WidgetEvents.place(app, 1, 350);
        // The temporary news.json has a non-numeric id, so the feed the server serves from
        // stubs.data cannot be parsed; the old property value is restored in finally so later
        // tests get the normal data.
        java.nio.file.Path data = java.nio.file.Files.createTempDirectory("news");
        java.nio.file.Files.writeString(data.resolve("news.json"), "{\"latestNews\": [{\"id\": \"not a number\"}]}");
        String served = System.getProperty("stubs.data", "stubs/data");
        System.setProperty("stubs.data", data.toString());
        try {
            // The 7 items are the ones cached by the placement above, not from the unparsable
            // file, while the widget itself still shows only its 4-row share.
            assertEquals(7, new Model.NewsWidget.LatestNewsAPI(app).fetchNewsItems().size());
            WidgetEvents.broadcast(app, new Intent(NewsAppWidget.Companion.getACTION_AUTO_UPDATE()));
            assertEquals(4, rows(1).size());
        } finally {
            System.setProperty("stubs.data", served);
        }
    }

    @Test
    public void rowCountAndAgeFollowTheirThresholds() {
        int[] counts = new int[7];
        int i = 0;
        // Heights up to 300 give 2 rows, 301–400 give 4, 401–500 give 5, and anything above 500
        // gives 6.
        for (int height : new int[] {0, 300, 301, 400, 401, 500, 501}) counts[i++] = NewsItem.CREATOR.getMaxNewsItemCountForWidgetSize(height);
        assertEquals("[2, 2, 4, 4, 5, 5, 6]", java.util.Arrays.toString(counts));

        // Seconds since the epoch, the same unit the items' publishedAt uses.
        int now = (int) (System.currentTimeMillis() / 1000);
        assertEquals("3 days ago", item(now - 3 * 86400).timeAgoSince(app));
        // 47 hours still reads "1 day ago", so ages round down to whole days; a time in the future
        // reads "Just now", and a missing timestamp gives an empty string.
        assertEquals("1 day ago", item(now - 47 * 3600).timeAgoSince(app));
        assertEquals("Just now", item(now + 3600).timeAgoSince(app));
        assertEquals("", item(null).timeAgoSince(app));
    }

    private static NewsItem item(Integer publishedAt) {
        // Only publishedAt varies; the other fields are fixed filler or null because timeAgoSince
        // does not need them here.
        return new NewsItem(1, null, null, null, null, null, null, null, null, publishedAt, "en", null, "a", "A", null, null);
    }
}
