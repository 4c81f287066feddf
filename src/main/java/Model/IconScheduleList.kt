package Model

import com.google.gson.annotations.SerializedName as c_2

/**
 * Holds every IconSchedule entry, with no filtering or reordering applied here.
 */
data class IconScheduleList (
    @c_2("iconSchedule")
    val iconSchedule: List<IconSchedule>
)
