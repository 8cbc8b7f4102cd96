package com.fenroLix.datamodel

import com.google.gson.annotations.SerializedName

/**
 * Kind of a wallet movement, also listed by GET /account/info as help. Embedded in the Movement
 * table, so its fields stay plain columns.
 */
data class MetaType(
        @SerializedName("name")
        var name: String? = null,

        @SerializedName("description")
        var description: String? = null,

        @SerializedName("icon_url")
        var iconUrl: String? = null
)
