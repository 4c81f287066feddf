package com.dravevik.android.Activities.Widget

import Model.NewsWidget.LatestNewsAPI
import Model.NewsWidget.NewsItem
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.bumptech.glide.Glide
import com.dravevik.android.Activities.WebViewActivity
import com.dravevik.android.R
import kotlin.random.Random

/**
 * Serves rows for one widget. It starts with the items passed through the service intent and
 * replaces them wholesale on each onDataSetChanged.
 */
class NewsWidgetListDataProvider(
    private val mContext: Context,
    private var newsItems: ArrayList<NewsItem>,
    private val intent: Intent
) : RemoteViewsService.RemoteViewsFactory {

    private val appWidgetId: Int = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
    /**
     * Falls back to 300 when the height extra is missing. appWidgetId falls back to 0.
     */
    private val appWidgetHeight: Int = intent.getIntExtra(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 300)

    override fun onCreate() {
        // Optional initialization - data is set via intent in onGetViewFactory
    }

    /**
     * This runs off the main thread, where a synchronous fetch is allowed. An exception thrown by
     * the fetch leaves the previous list unchanged.
     */
    override fun onDataSetChanged() {
        // Fetch (or re-fetch) the latest data.
        // This is called when the widget needs to be refreshed.
        val latestItems = try { LatestNewsAPI(mContext).fetchNewsItems() } catch (e: Exception) { return }


        // [LIMIT DISPLAYED ITEMS]
        val maxItemCount = NewsItem.getMaxNewsItemCountForWidgetSize( appWidgetHeight )
        newsItems = ArrayList( latestItems.take(maxItemCount) )
    }

    override fun onDestroy() {
        // Optional cleanup
    }

    override fun getCount(): Int {
        return this.newsItems.size
    }

    override fun getViewAt(position: Int): RemoteViews {
        // Use the provided list `newsItems`
        val newsItem = this.newsItems[position]
        val rv = RemoteViews(mContext.packageName, R.layout.news_row_view)

        // --- Populate the Views ---
        try {
            // get() blocks until Glide delivers a 470x282 bitmap. If loading fails, the row is
            // still returned without an image.
            val bitmap = Glide.with(mContext)
                .asBitmap()
                .load(newsItem.imageURL())
                .submit(470, 282)
                .get()
            rv.setImageViewBitmap(R.id.news_image, bitmap)
        } catch (e: Exception) {
            e.printStackTrace()

        }

        rv.setTextViewText(R.id.news_text_preview, newsItem.title)
        rv.setTextViewText(R.id.published_time, newsItem.timeAgoSince(mContext))



        // Pass the URL to the fill-in intent
        val itemClickIntent = Intent(mContext, WebViewActivity::class.java)
        itemClickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        itemClickIntent.data = Uri.parse(newsItem.articleLink(mContext))
        val random = Random.nextInt(0, 100000)
        itemClickIntent.putExtra("url", newsItem.articleLink(mContext) )
        itemClickIntent.putExtra("randomID", random )


        // Set the fill-in intent for the whole item click
        rv.setOnClickFillInIntent(R.id.news_item_layout, itemClickIntent)

        return rv
    }

    override fun getLoadingView(): RemoteViews? {
        // Return null to use the default loading view
        return null
    }

    override fun getViewTypeCount(): Int {
        // Number of different view layout types. Usually 1.
        return 1
    }

    /**
     * Ids are positions, so after a refresh the same id can refer to a different article.
     */
    override fun getItemId(position: Int): Long {
        // Return a unique ID for the item at the position. Used if hasStableIds is true.
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }
}
