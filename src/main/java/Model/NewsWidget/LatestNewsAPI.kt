package Model.NewsWidget

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.dravevik.android.R
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.IOException
import java.net.URL

class LatestNewsAPI(val context: Context) {

    /**
     * Initialized at construction, so cache reads and writes here never hit the
     * uninitialized-context exception.
     */
    private val newsCacheStorage = NewsCacheStorage().apply {
        initialize(context)
    }

    /**
     * Only cellular, Wi-Fi or Ethernet count as online; no active network or any other transport
     * serves the cache.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network)

        return networkCapabilities != null && (
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                )
    }

    fun fetchNewsItems(): List<NewsItem> {
        if (isNetworkAvailable()) {
            return try {
                // The phone's language code is part of the path. readText blocks, so this must run
                // off the main thread.
                val url = URL(context.getString(R.string.host_news_api) + NewsItem.getCurrentPhoneLanguage(context) + "/api/articles/latest")
                val response = url.readText()

                val gson = Gson()
                // An empty body parses to null, which counts as a response without content.
                val newsResponse: NewsResponse? = gson.fromJson(response, NewsResponse::class.java)

                // Only a non-null list overwrites the cache, and an empty list still replaces it.
                newsResponse?.content?.latestNews?.let {
                    newsCacheStorage.setNewsCache(it)
                }

                // Return the new items or the cache if none are available
                newsResponse?.content?.latestNews ?: newsCacheStorage.getNewsCache()
            } catch (e: IOException) {
                // Return the cached items if an error occurs
                newsCacheStorage.getNewsCache()
            } catch (e: JsonParseException) {
                // A body that is not the expected JSON serves the cache as well
                newsCacheStorage.getNewsCache()
            }
        } else {
            // Return the cached items if there is no network
            return newsCacheStorage.getNewsCache()
        }
    }
}
