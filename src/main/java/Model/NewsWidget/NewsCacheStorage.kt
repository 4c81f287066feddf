/*
 * Keeps one list of NewsItem as a Gson JSON string in private SharedPreferences. initialize must
 * run first, or both cache calls throw through requireContext.
 */
package Model.NewsWidget

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class NewsCacheStorage {
    private val GROUP_NAME = "group.dravevik.news.widget.storage"
    private var context: Context? = null

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    private fun getAppGroupSharedPreferences(context: Context): SharedPreferences {
        return context.getSharedPreferences(GROUP_NAME, Context.MODE_PRIVATE)
    }

    private fun requireContext(): Context {
        return context ?: throw IllegalStateException("Context has not been initialized")
    }

    fun setNewsCache(value: List<NewsItem>) {
        val gson = Gson()
        val json = gson.toJson(value)
        // Each write replaces the previous list under the same key, and apply saves it
        // asynchronously.
        getAppGroupSharedPreferences(requireContext()).edit()
            .putString("latestNewsCache", json)
            .apply()
    }

    fun getNewsCache(): List<NewsItem> {
        val json = getAppGroupSharedPreferences(requireContext()).getString("latestNewsCache", null)
        return if (json != null) {
            val gson = Gson()
            // TypeToken keeps the element type, so Gson builds NewsItem objects rather than maps.
            val listNewsItemType = object : TypeToken<List<NewsItem>>() {}.type
            gson.fromJson(json, listNewsItemType)
        } else {
            // With nothing stored yet, callers get an empty list.
            emptyList()
        }
    }
}
