package com.fenroLix.datamodel.parameters

import com.google.gson.annotations.SerializedName

/**
 * Data model of confirmation request parameters.
 *
 * @property activationCode The activation code to confirm.
 * @property phone The phone number to confirm.
 * @property agrupacionId The agrupacion ID.
 */
data class ConfirmationRequest(
    @SerializedName("activation_code")
    var activationCode: String? = null,
    
    @SerializedName("phone")
    var phone: String? = null,

    @SerializedName("agrupacion_id")
    var agrupacionId: String? = null
)
