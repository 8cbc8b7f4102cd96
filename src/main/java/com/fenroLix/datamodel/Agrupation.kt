/*
 * Holds one grouping's settings as read from JSON by Gson, where each SerializedName gives the
 * JSON key, and lets the same object travel between Android components as a Parcelable.
 * writeToParcel writes the fields in one fixed order and CREATOR.createFromParcel reads them back
 * in that same order, so adding, removing or moving a field means changing both places the same
 * way. Nested Extra, Fare and Balance values are written and read by their own parcel code. Each
 * nullable list, number or nested object is preceded by a 0/1 int marker that says whether a value
 * follows.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * Properties without SerializedName (id, name, logo, isNearest) are matched by Gson to JSON keys
 * spelled like the property. fare and balance are var, so they can be replaced after the object is
 * built.
 */
data class Agrupation(val id: String?, val name: String?, val logo: String?, @field:SerializedName("extras") val extras: ArrayList<Extra>? = null,
                      @field:SerializedName("show_extra_passengers") val showExtraPassenger: Boolean,
                      @field:SerializedName("show_special_languages")val showExtraLanguage: Boolean,
                      @field:SerializedName("relatedAgrupations")val relatedAgrupations: Boolean,
                      @field:SerializedName("optional_destination")val optionalDestination: Boolean,
                      @field:SerializedName("reference_required")val referenceRequired: Boolean,
                      val isNearest: Boolean,
                      @field:SerializedName("can_pay_customer_default_payment")val canPaycustomerPayment: Boolean,
                      @field:SerializedName("tip_incentive_help_link")val tipIncentiveHelpLink: String? = null,
                      @field:SerializedName("tip_incentive")val tipIncentive: Boolean = false,
                      @field:SerializedName("tip_step")val tipStep: Float,
                      @field:SerializedName("currency")val currency: String? = null,
                      @field:SerializedName("show_near_taxis_for_customer")val showNearTaxisCustomer: Boolean = false,
                      @field:SerializedName("search_policy")val searchPolicy: String? = "",
                      @field:SerializedName("account_id") val accountId: Int? = 0,
                      @field:SerializedName("fare") var fare: Fare? = null,
                      @field:SerializedName("balance") var balance: Balance? = null) : Parcelable {

    override fun toString(): String {
        return "Agrupation(id=$id, name=$name, logo=$logo, extras=$extras, showExtraPassenger=$showExtraPassenger, showExtraLanguage=$showExtraLanguage, relatedAgrupations=$relatedAgrupations, optionalDestination=$optionalDestination, referenceRequired=$referenceRequired, isNearest=$isNearest, canPaycustomerPayment=$canPaycustomerPayment, tipIncentiveHelpLink=$tipIncentiveHelpLink, tipIncentive=$tipIncentive, tipStep=$tipStep, currency=$currency, showNearTaxisCustomer=$showNearTaxisCustomer, searchPolicy=$searchPolicy, accountId=$accountId, balance=$balance)"
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<Agrupation> = object : Parcelable.Creator<Agrupation> {
            // Arguments are read in constructor order, which matches the write order in
            // writeToParcel; a single read out of step shifts every later field and gives wrong
            // values or a failed read.
            override fun createFromParcel(source: Parcel): Agrupation = Agrupation(
                source.readString(),
                source.readString(),
                source.readString(),
                if (source.readInt() == 0) null else ArrayList<Extra>().apply {
                    // The count written after the non-null marker sets how many Extra records
                    // follow; for two extras the parcel holds 1, 2, then both records.
                    repeat(source.readInt()) {
                        // Each Extra consumes exactly the data its own writeToParcel produced, so
                        // this stays in step only while the two Extra methods agree.
                        add(Extra.CREATOR.createFromParcel(source))
                    }
                },
                source.readInt() != 0,
                source.readInt() != 0,
                source.readInt() != 0,
                source.readInt() != 0,
                source.readInt() != 0,
                source.readInt() != 0,
                source.readInt() != 0,
                source.readString(),
                source.readInt() != 0,
                source.readFloat(),
                source.readString(),
                source.readInt() != 0,
                source.readString(),
                if (source.readInt() == 0) null else source.readInt(),
                if (source.readInt() == 0) null else Fare.CREATOR.createFromParcel(source),
                if (source.readInt() == 0) null else Balance.CREATOR.createFromParcel(source))
            // Used by the Android parcel framework when it builds typed arrays of this class.
            override fun newArray(size: Int): Array<Agrupation?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    // with(parcel) sends the bare writeInt/writeString calls to the same parcel as the explicit
    // parcel.writeString calls.
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(logo)
        // The 0/1 marker lets the reader tell a null list from an empty one: null writes 0, while
        // an empty list writes 1 and then 0.
        if (extras == null)
            writeInt(0)
        else {
            writeInt(1)
            writeInt(extras.size)
            extras.forEach { it.writeToParcel(parcel, flags) }
        }
        // Booleans are stored as 1 or 0, and the reader treats any nonzero int as true.
        writeInt((if (showExtraPassenger) 1 else 0))
        writeInt((if (showExtraLanguage) 1 else 0))
        writeInt((if (relatedAgrupations) 1 else 0))
        writeInt((if (optionalDestination) 1 else 0))
        writeInt((if (referenceRequired) 1 else 0))
        writeInt((if (isNearest) 1 else 0))
        writeInt((if (canPaycustomerPayment) 1 else 0))
        writeString(tipIncentiveHelpLink)
        writeInt((if (tipIncentive) 1 else 0))
        writeFloat(tipStep)
        writeString(currency)
        writeInt((if (showNearTaxisCustomer) 1 else 0))
        writeString(searchPolicy)
        // The marker keeps null apart from zero: null writes just 0, while an accountId of 0
        // writes 1 and then 0.
        if (accountId == null)
            writeInt(0)
        else {
            writeInt(1)
            writeInt(accountId)
        }
        if (fare == null)
            writeInt(0)
        else {
            writeInt(1)
            // fare is a mutable property, so Kotlin cannot smart-cast it after the null check, and
            // !! is used instead.
            fare!!.writeToParcel(parcel, flags)
        }
        if (balance == null)
            writeInt(0)
        else {
            writeInt(1)
            balance!!.writeToParcel(parcel, flags)
        }
    }
}
