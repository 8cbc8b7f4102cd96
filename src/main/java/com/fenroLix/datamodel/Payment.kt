/*
 * Holds one payment method, filled by Gson from the JSON keys named in SerializedName, and passes
 * it between Android components through a Parcel. The secondary constructor reads values in
 * exactly the order writeToParcel writes them, so the two must change together. Each nullable
 * nested object, each list and credit is preceded by a 0/1 presence flag. Lists also carry their
 * size before their elements.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class Payment(
    @field:SerializedName("id") val id: String,
    @field:SerializedName("class_name") val className: String,
    @field:SerializedName("name") val name: String,
    @field:SerializedName("url") val url: String?,
    @field:SerializedName("token_available") val tokenAvailable: Boolean,
    @field:SerializedName("conditions_url") val conditionsURl: String?,
    @field:SerializedName("default") var default: Boolean,
    @field:SerializedName("can_be_deleted") val canBeDeleted: Boolean,
    var isProcess: Boolean,
    @field:SerializedName("expiration_date") val expiresDate: ExpirationDate? = null,
    @field:SerializedName("image") val image: String?,
    @field:SerializedName("prepaid_recharge_url") val prepaidRechargeUrl: String?,
    @field:SerializedName("card_brand") val accountBrand:ArrayList<Extra>? = null,
    @field:SerializedName("card_type") val accountType:ArrayList<Extra>? = null,
    @field:SerializedName("identification_types") val cardHolderIdTypes:ArrayList<Extra>? = null,
    @field:SerializedName("customer_identification") val customerData : DataEcollect? =null,
    @field:SerializedName("gateway") val gateway: GatewayPayment? = null,
    @field:SerializedName("cvv_required") val cvRequired: Boolean= false,
    @field:SerializedName("electronic_payment") val electronicPayment: Boolean = false,
    @field:SerializedName("credit") val credit: Float?,
) : Parcelable {

    /**
     * Declared in the body, so it is left out of equals, hashCode, copy and toString.
     * writeToParcel also never writes it, so an instance rebuilt from a Parcel starts with false.
     */
    var isSelected: Boolean = false

    /**
     * Rebuilds a Payment by consuming Parcel slots in write order. The non-null assertions on the
     * first three strings throw if any of those slots held null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        if (parcel.readInt() == 0) {
            // A 0 flag means writeToParcel saw a null expiresDate and wrote nothing more for it,
            // so no ExpirationDate is read.
            null
        } else {
            ExpirationDate.CREATOR.createFromParcel(parcel)
        },
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) {
            null
        } else {
            // After a flag of 1, the size comes next and then that many Extra records. For
            // example, flag 1 and size 2 read two Extras. accountType and cardHolderIdTypes use
            // the same layout.
            val size = parcel.readInt()
            val list = ArrayList<Extra>(size)
            for (i in 0 until size) {
                list.add(Extra.CREATOR.createFromParcel(parcel))
            }
            list
        },
        if (parcel.readInt() == 0) {
            null
        } else {
            val size = parcel.readInt()
            val list = ArrayList<Extra>(size)
            for (i in 0 until size) {
                list.add(Extra.CREATOR.createFromParcel(parcel))
            }
            list
        },
        if (parcel.readInt() == 0) {
            null
        } else {
            val size = parcel.readInt()
            val list = ArrayList<Extra>(size)
            for (i in 0 until size) {
                list.add(Extra.CREATOR.createFromParcel(parcel))
            }
            list
        },
        if (parcel.readInt() == 0) {
            null
        } else {
            DataEcollect.CREATOR.createFromParcel(parcel)
        },
        if (parcel.readInt() == 0) {
            null
        } else {
            GatewayPayment.CREATOR.createFromParcel(parcel)
        },
        parcel.readInt() != 0,
        parcel.readInt() != 0,
        if (parcel.readInt() == 0) {
            null
        } else {
            // The float is read only when the flag is 1, so a null credit stays distinct from 0f.
            parcel.readFloat()
        }) {
    }

    /**
     * The order of writes here is the wire format read by the Parcel constructor. Adding, removing
     * or reordering one write without the matching read shifts every later value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(className)
        parcel.writeString(name)
        parcel.writeString(url)
        // Booleans are written as 1 or 0, matching the readInt() != 0 checks on the read side.
        parcel.writeInt(if (tokenAvailable) 1 else 0)
        parcel.writeString(conditionsURl)
        parcel.writeInt(if (default) 1 else 0)
        parcel.writeInt(if (canBeDeleted) 1 else 0)
        parcel.writeInt(if (isProcess) 1 else 0)
        // The presence flag goes first, then the nested object writes its own fields inline.
        if (expiresDate == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            expiresDate.writeToParcel(parcel, flags)
        }
        parcel.writeString(image)
        parcel.writeString(prepaidRechargeUrl)
        // Writes flag 1, then the size, then each Extra in list order. An empty list writes 1 and
        // 0 and reads back as an empty list, not null.
        if (accountBrand == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(accountBrand.size)
            for (extra in accountBrand) {
                extra.writeToParcel(parcel, flags)
            }
        }
        if (accountType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(accountType.size)
            for (extra in accountType) {
                extra.writeToParcel(parcel, flags)
            }
        }
        if (cardHolderIdTypes == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(cardHolderIdTypes.size)
            for (extra in cardHolderIdTypes) {
                extra.writeToParcel(parcel, flags)
            }
        }
        if (customerData == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            customerData.writeToParcel(parcel, flags)
        }
        if (gateway == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            gateway.writeToParcel(parcel, flags)
        }
        parcel.writeInt(if (cvRequired) 1 else 0)
        parcel.writeInt(if (electronicPayment) 1 else 0)
        // writeFloat cannot carry null, so a flag records whether credit is present.
        if (credit == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeFloat(credit)
        }
    }

    /**
     * Returning 0 declares that no file descriptors are among the parceled contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes a static CREATOR field on Payment, which the Parcelable
     * framework looks up when unparceling.
     */
    companion object CREATOR : Parcelable.Creator<Payment> {
        override fun createFromParcel(parcel: Parcel): Payment {
            return Payment(parcel)
        }

        /**
         * Returns an all-null array of the requested size for the framework to fill.
         */
        override fun newArray(size: Int): Array<Payment?> {
            return arrayOfNulls(size)
        }
    }
}
