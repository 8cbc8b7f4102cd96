package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Payment methods that can be used for a service or an agrupation.
 */
data class PaymentsAvailable(
        @SerializedName("payments")
        val payments: ArrayList<Payment> = arrayListOf()
)
