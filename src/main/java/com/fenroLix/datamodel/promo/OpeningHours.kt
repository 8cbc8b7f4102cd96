package com.fenroLix.datamodel.promo

import com.google.gson.annotations.SerializedName

/**
 * Opening hours for each day of the week.
 */
data class OpeningHours(
        @SerializedName("monday")
        val monday: OpeningHoursDetail = OpeningHoursDetail(),
        @SerializedName("tuesday")
        val tuesday: OpeningHoursDetail = OpeningHoursDetail(),
        @SerializedName("wednesday")
        val wednesday: OpeningHoursDetail = OpeningHoursDetail(),
        @SerializedName("thursday")
        val thursday: OpeningHoursDetail = OpeningHoursDetail(),
        @SerializedName("friday")
        val friday: OpeningHoursDetail = OpeningHoursDetail(),
        @SerializedName("saturday")
        val saturday: OpeningHoursDetail = OpeningHoursDetail(),
        @SerializedName("sunday")
        val sunday: OpeningHoursDetail = OpeningHoursDetail()
)
