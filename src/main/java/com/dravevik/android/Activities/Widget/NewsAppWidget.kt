/*
 * Drives a home-screen news list widget. Each update fetches news on an IO coroutine and trims it
 * to what the widget's maximum height allows. On the main thread, setRemoteAdapter then binds the
 * list to NewsWidgetService, which builds a NewsWidgetListDataProvider from the intent's extras.
 * That provider fetches again on each data-change notice and renders rows whose fill-in intents
 * complete the click template set here. Every broadcast this receiver gets, and every size change,
 * re-runs onUpdate for all instances.
 */
package com.dravevik.android.Activities.Widget

import Model.NewsWidget.LatestNewsAPI
import Model.NewsWidget.NewsItem
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.RemoteViews
import com.dravevik.android.Activities.WebViewActivity
import com.dravevik.android.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implementation of App Widget functionality.
 */
class NewsAppWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // There may be multiple widgets active, so update all of them
        for (appWidgetId in appWidgetIds) {


            // Launches one fire-and-forget coroutine per widget id on GlobalScope, so onUpdate
            // returns before any fetch finishes. A failed fetch leaves that widget unchanged.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    // NEWS FETCH
                    var newsItems = LatestNewsAPI(context).fetchNewsItems()

                    // >> Calculate Widget Height
                    val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
                    // The maximum height is in dp, and a missing option reads as 0.
                    val maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
                    val maxItems = NewsItem.getMaxNewsItemCountForWidgetSize( maxHeight )

                    // take keeps the whole list when maxItems exceeds its size, while a negative
                    // count throws and lands in the catch below.
                    newsItems = newsItems.take(maxItems)

                    withContext(Dispatchers.Main) {
                        val views = RemoteViews(
                            context.packageName,
                            R.layout.list_news_widget
                        )

                        this@NewsAppWidget.setRemoteAdapter(context, views, newsItems, appWidgetId, appWidgetManager)

                        // Instruct the widget manager to update the widget
                        appWidgetManager.updateAppWidget(appWidgetId, views)
                        // Passes every id, not just this one, so each widget's provider reruns
                        // onDataSetChanged and fetches again.
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.news_widget_list)

                    }
                }
                catch (e: Exception) {
                    // Failed updates are ignored
                }
            }

        }
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    /**
     * Any broadcast delivered here refreshes all instances, whatever its action, before super
     * dispatches it. For a standard update broadcast, super then calls onUpdate a second time.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        val appWidgetManager = AppWidgetManager.getInstance( context )

        val appWidgetIds = appWidgetManager.getAppWidgetIds(
            context?.let {
                ComponentName(it, NewsAppWidget::class.java)
            })

        if (context != null) {
            onUpdate(context, appWidgetManager!!, appWidgetIds!!)
        }

        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.news_widget_list)

        super.onReceive(context, intent)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {

        // Get all ids
        val thisWidget = context?.let { ComponentName(it, NewsAppWidget::class.java) }
        val appWidgetIds = appWidgetManager?.getAppWidgetIds(thisWidget)

        // Update the widgets
        if (context != null && appWidgetManager != null && appWidgetIds != null) {
            // Pushes a bare list layout first, so the resized widget shows it until onUpdate
            // fetches again and rebinds with the new maximum height.
            appWidgetManager.updateAppWidget(appWidgetId, RemoteViews(context.packageName, R.layout.list_news_widget))
            onUpdate(context, appWidgetManager, appWidgetIds)
        }
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
    }

    companion object {
        val ACTION_AUTO_UPDATE = "com.dravevik.android.news.AUTO_UPDATE"
    }

    fun setRemoteAdapter(
        context: Context,
        views: RemoteViews,
        newsItems: List<Model.NewsWidget.NewsItem>,
        appWidgetId: Int,
        appWidgetManager: AppWidgetManager
    ) {
        val serviceIntent = Intent(context, NewsWidgetService::class.java)

        // Pass the news items as a ParcelableArrayList (requires NewsItem to be Parcelable)
        val newsArrayList = ArrayList(newsItems)

        // The key and element type must match what NewsWidgetService reads back.
        serviceIntent.putParcelableArrayListExtra("news_items", newsArrayList)
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)

        // >> Calculate Widget Height
        val maxHeight = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
        // NewsWidgetListDataProvider reads this value with a default of 300 and uses it to cap the
        // item count on every refresh.
        serviceIntent.putExtra(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight)

        // Intent equality ignores extras. Copying the intent's own URI into its data therefore
        // makes each widget id's intent distinct, so the service does not treat them as the same
        // adapter intent.
        serviceIntent.data = Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME));
        views.setRemoteAdapter(R.id.news_widget_list, serviceIntent)
        views.setEmptyView(R.id.news_widget_list, R.id.empty_view);

        val toastIntent = Intent(context, WebViewActivity::class.java)
        toastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        toastIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        toastIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        toastIntent.data = Uri.parse(toastIntent.toUri(Intent.URI_INTENT_SCHEME));

        var pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT
        // Mutable needed for fill-in intents with adapter views
        pendingFlags = pendingFlags or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0

        // NewsWidgetListDataProvider.getViewAt gives each row a fill-in intent carrying the
        // article URI and a url extra. These are merged into this template when the row is tapped.
        views.setPendingIntentTemplate(
            R.id.news_widget_list,
            PendingIntent.getActivity(
                context,
                System.currentTimeMillis().toInt(), // Unique request code
                Intent(context, WebViewActivity::class.java),
                pendingFlags
            )
        )
    }
}
