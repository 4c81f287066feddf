/*
 * Holds the optional NewsContent at the top of a news response.
 */
package Model.NewsWidget

data class NewsResponse ( val content:NewsContent? )
