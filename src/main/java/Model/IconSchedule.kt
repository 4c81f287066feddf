package Model

import com.google.gson.annotations.SerializedName as c_2

/**
 * Dates stay as raw strings here, with no parsing or range check.
 */
data class IconSchedule (
    @c_2("startDate")
    val startDate: String,
    @c_2("endDate")
    val endDate: String,
    @c_2("iconType")
    val iconType: String
)
