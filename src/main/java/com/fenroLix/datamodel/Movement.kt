package com.fenroLix.datamodel

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * One wallet movement from GET /account/movements/{id}, and also the row of the local movement
 * cache (table wallet_movements). The server id is the primary key, so a page stored twice
 * replaces the old rows. metaType is embedded as columns meta_name, meta_description and
 * meta_iconUrl because the database has no type converters.
 */
@Entity(tableName = "wallet_movements")
data class Movement(
        @PrimaryKey
        @SerializedName("id")
        var id: String = "",

        @ColumnInfo(name = "account_id")
        @SerializedName("account_id")
        var accountId: Int = 0,

        @SerializedName("date")
        var date: String? = null,

        @SerializedName("timestamp")
        var timestamp: String = "",

        @SerializedName("amount")
        var amount: String? = null,

        @SerializedName("concept")
        var concept: String? = null,

        @Embedded(prefix = "meta_")
        @SerializedName("meta_type")
        var metaType: MetaType? = null
)
