/*
 * Gson-mapped schedule entry pairing start and end date strings with an icon type.
 */
package Model

import com.google.gson.annotations.SerializedName

data class IconSchedule (
    @SerializedName("startDate")
    val startDate: String,
    @SerializedName("endDate")
    val endDate: String,
    @SerializedName("iconType")
    val iconType: String
)
