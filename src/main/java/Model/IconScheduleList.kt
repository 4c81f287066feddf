/*
 * Gson wrapper for the JSON object whose iconSchedule array holds IconSchedule entries.
 */
package Model

import com.google.gson.annotations.SerializedName

data class IconScheduleList (
    @SerializedName("iconSchedule")
    val iconSchedule: List<IconSchedule>
)
