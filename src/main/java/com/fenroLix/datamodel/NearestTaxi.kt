package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Reply of GET /taxis/nearest: the agrupation's free taxis near the point, each with its position.
 */
class NearestTaxi(
        @SerializedName("taxis")
        val taxis: ArrayList<Taxi>? = null
)
