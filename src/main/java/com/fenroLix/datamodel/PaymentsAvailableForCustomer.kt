package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Payment methods the customer already has.
 */
data class PaymentsAvailableForCustomer(
        @SerializedName("payments")
        val payments: ArrayList<Payment> = arrayListOf()
)
