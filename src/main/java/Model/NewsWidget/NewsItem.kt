/*
 * NewsItem holds one article that Gson maps from JSON and that Android passes between components
 * as a Parcelable. The secondary constructor and writeToParcel must handle the fields in the same
 * order for an item to survive a round trip. Other methods build the cover image URL and the
 * article link, and turn publishedAt into a localized relative-time label. The companion object
 * picks the device language, falling back to "en", and sets how many items fit a widget of a given
 * height.
 */
package Model.NewsWidget

import android.content.Context
import android.content.res.Resources
import android.os.Parcel
import android.os.Parcelable
import com.dravevik.android.R
import java.util.Calendar
import java.util.Date
import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and bound to a JSON key by its SerializedName.
 */
data class NewsItem (@SerializedName("id") val id : Int?,
                     @SerializedName("is_highlighted_breaking_news") val isHighlightedBreakingNews : Boolean?,
                     @SerializedName("reaction_count") val reactionCount : Int?,
                     @SerializedName("image_count") val imageCount : Int?,
                     @SerializedName("video_count") val videoCount : Int?,
                     @SerializedName("embed_video_count") val embedVideoCount : Int?,
                     @SerializedName("comment_count") val commentCount : Int?,
                     @SerializedName("text_preview") val textPreview : String?,
                     @SerializedName("video_filename") val videoFilename : String?,
                     @SerializedName("published_at") val publishedAt : Int?,
                     @SerializedName("lang") val lang : String?,
                     @SerializedName("product_id") val productId : Int?,
                     @SerializedName("seo_name") val seoName : String?,
                     @SerializedName("title") val title : String?,
                     @SerializedName("cover_filename") val coverFilename : String?,
                     @SerializedName("is_breaking_news") val isBreakingNews : Boolean? ): Parcelable {

    /**
     * Fields are read in the exact order writeToParcel writes them. readValue keeps nulls, and the
     * safe cast as? yields null for a value of any other type.
     */
    constructor(parcel: Parcel) : this(
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readValue(Int::class.java.classLoader) as? Int,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readValue(Boolean::class.java.classLoader) as? Boolean
    ) {
    }

    /**
     * No field is checked for null, so a null value is inserted as the text "null". With id 42,
     * seoName "foo" and coverFilename "bar", the path ends /42/cover/470x282/foo-bar.jpg.
     */
    fun imageURL(): String {
        return "https://cdn.storefront.example/images/news/articles/$id/cover/470x282/$seoName-$coverFilename.jpg"
    }

    fun timeAgoSince(context: Context): String {
        // Passes publishedAt to the private overload, which treats it as Unix seconds.
        return this.timeAgoSince(context, publishedAt)
    }

    fun articleLink(context: Context): String {
        // Returns an empty string as soon as lang, id or seoName is null. The local copies let the
        // template use non-null values.
        val langSnapshot = lang ?: return ""
        val idSnapshot = id ?: return ""
        val seoNameSnapshot = seoName ?: return ""
        // The article segment follows the device language, not the item's lang. The id is also
        // used as the campaign value.
        return "https://news.storefront.example/$langSnapshot/${this.articlePathItem(context)}/$idSnapshot-$seoNameSnapshot?utm_source=ignewsapp&utm_medium=widget&utm_campaign=$idSnapshot"
    }

    private fun articlePathItem(context: Context): String {
        // getCurrentPhoneLanguage already maps any unsupported language to "en".
        val currentLanguage = NewsItem.getCurrentPhoneLanguage(context)
        when (currentLanguage) {
            "fr" -> return "articles"
            "en" -> return "articles"
            "de" -> return "artikel"
            "es" -> return "articulos"
            "it" -> return "articoli"
            else -> return "articles"
        }
    }

    private fun timeAgoSince(context: Context, publishedAt: Int?): String {
        // Without a timestamp there is nothing to measure, so the label is empty.
        if(publishedAt == null) {
            return ""
        }
        val currentTime = System.currentTimeMillis()
        // Converting to Long before multiplying by 1000 keeps seconds-to-milliseconds from
        // overflowing Int.
        val pastTime = Date(publishedAt.toLong() * 1000)


        val calNow = Calendar.getInstance()
        calNow.timeInMillis = currentTime
        val calPastTime = Calendar.getInstance()
        calPastTime.time = pastTime

        // Each count is whole units, truncated toward zero, of the same span.
        val daysLapsed = daysBetween(calPastTime, calNow)
        val hoursLapsed = hoursBetween(calPastTime, calNow)
        val minutesLapsed = minutesBetween(calPastTime, calNow)
        val resources: Resources = context.resources

        // Branches are checked from the largest unit down. For example, 30 hours gives daysLapsed
        // 1, so the singular day label wins. 90 minutes gives hours 1, so it reads as one hour. A
        // future timestamp gives negative counts and falls through to just_now.
        when{
            daysLapsed > 1 -> return resources.getString(R.string.d_ago_plural, daysLapsed)
            daysLapsed == 1 -> return resources.getString(R.string.d_ago_singular)
            hoursLapsed >= 24 -> return resources.getString(R.string.d_ago_plural, hoursLapsed/24)
            hoursLapsed > 1 -> return resources.getString(R.string.h_ago_plural, hoursLapsed)
            hoursLapsed == 1 -> return resources.getString(R.string.h_ago_singular)
            minutesLapsed > 1 -> return resources.getString(R.string.min_ago_plural, minutesLapsed)
            minutesLapsed == 1 -> return resources.getString(R.string.min_ago_singular)
            else -> return resources.getString(R.string.just_now)
        }



    }




    /**
     * Integer division truncates, so 47 hours counts as 1 day.
     */
    private fun daysBetween(startDate: Calendar, endDate: Calendar): Int {
        val end = endDate.timeInMillis
        val start = startDate.timeInMillis
        return ((end - start) / (1000 * 60 * 60 * 24)).toInt()
    }

    private fun hoursBetween(startDate: Calendar, endDate: Calendar): Int {
        val end = endDate.timeInMillis
        val start = startDate.timeInMillis
        return ((end - start) / (1000 * 60 * 60)).toInt()
    }


    private fun minutesBetween(startDate: Calendar, endDate:Calendar): Int {
        val end = endDate.timeInMillis
        val start = startDate.timeInMillis
        return ((end - start) / (1000 * 60)).toInt()
    }

    /**
     * Must stay in step with the parcel constructor's read order. writeValue records nulls for
     * nullable numbers and booleans.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(id)
        parcel.writeValue(isHighlightedBreakingNews)
        parcel.writeValue(reactionCount)
        parcel.writeValue(imageCount)
        parcel.writeValue(videoCount)
        parcel.writeValue(embedVideoCount)
        parcel.writeValue(commentCount)
        parcel.writeString(textPreview)
        parcel.writeString(videoFilename)
        parcel.writeValue(publishedAt)
        parcel.writeString(lang)
        parcel.writeValue(productId)
        parcel.writeString(seoName)
        parcel.writeString(title)
        parcel.writeString(coverFilename)
        parcel.writeValue(isBreakingNews)
    }

    /**
     * No file descriptors are carried, so no content flags are reported.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR lets Android find it when rebuilding NewsItem from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<NewsItem> {
        override fun createFromParcel(parcel: Parcel): NewsItem {
            return NewsItem(parcel)
        }

        override fun newArray(size: Int): Array<NewsItem?> {
            // Android fills the null slots itself.
            return arrayOfNulls(size)
        }

        fun getCurrentPhoneLanguage(context: Context): String {
            val supportedLanguages = listOf("fr", "en", "de", "es", "it")
            // Uses only the first locale in the device configuration's list.
            var currentLanguageTag = context.resources.configuration.locales.get(0).language
            if(currentLanguageTag !in supportedLanguages) {
                currentLanguageTag = "en"
            }
            return currentLanguageTag
        }

        // The max number of news items displayed depends on the widget height
        fun getMaxNewsItemCountForWidgetSize(widgetHeightDP: Int): Int{
            // Thresholds are strict, so 500 dp gives 5 items and 501 gives 6. Any height of 300 dp
            // or less, including zero or negative, gives 2.
            return when {
                widgetHeightDP > 500 -> {
                    6
                }
                widgetHeightDP > 400 -> {
                    5
                }
                widgetHeightDP > 300 -> {
                    4
                }
                else -> {
                    2
                }
            }
        }
    }
}
