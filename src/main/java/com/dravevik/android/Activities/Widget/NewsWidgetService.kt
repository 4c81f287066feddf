package com.dravevik.android.Activities.Widget

import Model.NewsWidget.NewsItem
import android.content.Intent
import android.widget.RemoteViewsService

class NewsWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        // Get the ParcelableArrayList of news items from the intent
        var newsItems = ArrayList<NewsItem>()
        if (intent.hasExtra("news_items")) {
            // A missing or null extra yields an empty list, so the empty view shows until
            // onDataSetChanged fetches news.
            newsItems = intent.getParcelableArrayListExtra<NewsItem>("news_items") ?: arrayListOf()
        }

        // Return the factory, passing the context, the new ArrayList, and the intent
        return NewsWidgetListDataProvider(applicationContext, newsItems, intent)
    }
}
