package com.fenroLix.datamodel.parameters

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Login request data model for Facebook authentication.
 * Contains user credentials and optional profile information.
 *
 * @property email User's email address.
 * @property fb_uid Facebook user ID.
 * @property agrupacion_id Agrupacion identifier.
 * @property taxi_license Optional taxi license number.
 * @property name Optional user name.
 * @property phone Optional phone number.
 * @property country Optional country.
 * @property utc_offset Optional UTC offset.
 */
data class LoginFacebookRequest(
        @Expose
        @SerializedName("email")
        var email: String? = null,

        @Expose
        @SerializedName("fb_uid")
        var fb_uid: String? = null,

        @Expose
        @SerializedName("agrupacion_id")
        var agrupacion_id: String? = null,

        @SerializedName("taxi_license")
        var taxi_license: String?,

        @SerializedName("name")
        var name: String?,

        @Expose
        @SerializedName("phone")
        var phone: String?,

        @SerializedName("country")
        var country: String?,
        
        @Expose
        @SerializedName("utc_offset")
        var utc_offset: Int?
) {
    /**
     * Secondary constructor with basic required fields.
     *
     * @param mail User's email.
     * @param fbUid Facebook user ID.
     * @param agrupacionId Agrupacion identifier.
     */
    constructor(mail: String, fbUid: String, agrupacionId: String) :
            this(mail, fbUid, agrupacionId, null, null, null, null, null)

    /**
     * Default constructor with no parameters.
     */
    constructor() : this(null, null, null, null, null, null, null, null)
}
