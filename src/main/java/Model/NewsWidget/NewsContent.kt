/*
 * Holds the latest news list, which is null when the parsed JSON lacks it.
 */
package Model.NewsWidget

data class NewsContent(
    val latestNews: List<NewsItem>?
)
