/*
 * Holds one service record that Gson fills from JSON and that can be flattened into an Android
 * Parcel and rebuilt from it. Gson maps JSON keys to properties through the SerializedName
 * annotations, and the no-arg constructor gives it a starting instance with fixed defaults.
 * writeToParcel writes the 38 properties in constructor order, and CREATOR.createFromParcel reads
 * them back in that same order with the same encoding, so the two must change together. rawStatus,
 * taxi and route are var and can be replaced after the object is built.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable

import com.fenroLix.datamodel.maps.DirectionsResponse
import com.google.gson.annotations.SerializedName

/**
 * Both the no-arg constructor and createFromParcel call this primary constructor by position, so
 * inserting, removing or reordering a parameter shifts every later argument in both places.
 */
data class Service (
    val permalink: String?,
    val id: String?,
    @SerializedName("status_code")
    var rawStatus: Int,
    @SerializedName("passengers")
    val passengers: String?,
    @SerializedName("characteristics")
    val characteristics: String?,
    @SerializedName("status_name")
    val statusName: String?,
    @SerializedName("programacion")
    val schedule: Schedule?,
    @SerializedName("taxi")
    var taxi: Taxi?,
    @SerializedName("cancellation_allowed_on_pickup_point")
    val cancelatedAllowedOnPickup: Boolean = false,
    @SerializedName("times_and_distances")
    val timeAndDistances: TimeDistances?,
    @SerializedName("use_ivr_to_call_taxi")
    val isUvrToCallTaxi: Boolean,
    @SerializedName("max_call_time")
    val maxCallTime: Int?,
    @SerializedName("viajero")
    val traveler: String?,
    @SerializedName(value = "direccion", alternate = ["address"])
    val address: Address?,
    @SerializedName("destination")
    val destination: Address?,
    @SerializedName("fare")
    val fare: Fare?,
    @SerializedName("can_be_paid")
    val canBePaid: Boolean = false,
    @SerializedName("taxidriver_cancellation_reason")
    val taxidriverCancellationReason: String? = null,
    @SerializedName("customer_cancellation_reason")
    val customerCancellationReason: String? = null,
    @SerializedName("numeric_amounts")
    val numericAmounts: NumericAmount? = null,
    @SerializedName("currency")
    val currency: String? = null,
    @SerializedName("locale")
    val locale: String? = null,
    @SerializedName("agrupation")
    val agrupation: Agrupation? = null,
    @SerializedName("hours_count")
    val hoursCount: String? = null,
    @SerializedName("hours_price")
    val hoursPrice: String? = null,
    @SerializedName("rate")
    val rate: Int = 0,
    @SerializedName("date")
    val date: String? = null,
    @SerializedName("time")
    val time: String? = null,
    var route: DirectionsResponse? = null,
    @SerializedName("customer_rate")
    val rateCustomer: CustomerRate? = null,
    @SerializedName("payment_method")
    val paymentMethod: Payment? = null,
    @SerializedName("paid")
    val paid: Boolean = false,
    @SerializedName("show_no_taxi_message_incentivator")
    val showIncentivatorMessage: Boolean = false,
    val chat: Chat? = null,
    val transaction: Transaction? = null,
    @SerializedName("cancellation_penalty")
    val  penalty: Penalty? = null,
    @SerializedName("has_penalty")
    val has_penalty: Boolean = false,
    @SerializedName("cancellable")
    val  cancellable: Boolean = false
) : Parcelable {

    // When a class has a no-arg constructor, Gson uses it and then overwrites only the fields
    // present in the JSON. Any absent key keeps the value set here: passengers stays "1",
    // characteristics stays "", rawStatus and rate stay 0, and all booleans stay false.
    constructor(): this(
        null,
        null,
        0,
        "1",
        "",
        null,
        null,
        null,
        false,
        null,
        false,
        null,
        null,
        null,
        null,
        null,
        false,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        0,
        null,
        null,
        null,
        null,
        null,
        false,
        false,
        null,
        null,
        null,
        false,
        false)

    companion object {
        // @JvmField exposes CREATOR as a plain static field, which is how the Android framework
        // finds the creator of a Parcelable class.
        @JvmField val CREATOR: Parcelable.Creator<Service> = object : Parcelable.Creator<Service> {
            // Kotlin evaluates arguments left to right, so each read consumes the parcel in
            // parameter order. It must mirror writeToParcel exactly: one misplaced read shifts
            // every later value. For a nullable object, a flag of 0 gives null and skips the
            // payload. Any other flag calls that type's creator, which reads the payload inline.
            // Booleans read back as true for any nonzero int.
            override fun createFromParcel(source: Parcel): Service = Service(
                source.readString(),
                source.readString(),
                source.readInt(),
                source.readString(),
                source.readString(),
                source.readString(),
                if (source.readInt() == 0) null else Schedule.CREATOR.createFromParcel(source),
                if (source.readInt() == 0) null else Taxi.CREATOR.createFromParcel(source),
                source.readInt() != 0,
                if (source.readInt() == 0) null else TimeDistances.CREATOR.createFromParcel(source),
                source.readInt() != 0,
                if (source.readInt() == 0) null else source.readInt(),
                source.readString(),
                if (source.readInt() == 0) null else Address.CREATOR.createFromParcel(source),
                if (source.readInt() == 0) null else Address.CREATOR.createFromParcel(source),
                if (source.readInt() == 0) null else Fare.CREATOR.createFromParcel(source),
                source.readInt() != 0,
                source.readString(),
                source.readString(),
                if (source.readInt() == 0) null else NumericAmount.CREATOR.createFromParcel(source),
                source.readString(),
                source.readString(),
                if (source.readInt() == 0) null else Agrupation.CREATOR.createFromParcel(source),
                source.readString(),
                source.readString(),
                source.readInt(),
                source.readString(),
                source.readString(),
                if (source.readInt() == 0) null else DirectionsResponse.CREATOR.createFromParcel(source),
                source.readParcelable<CustomerRate>(Service::class.java.classLoader),
                if (source.readInt() == 0) null else Payment.CREATOR.createFromParcel(source),
                source.readInt() != 0,
                source.readInt() != 0,
                if (source.readInt() == 0) null else Chat.CREATOR.createFromParcel(source),
                if (source.readInt() == 0) null else Transaction.CREATOR.createFromParcel(source),
                if (source.readInt() == 0) null else Penalty.CREATOR.createFromParcel(source),
                source.readInt() != 0,
                source.readInt() != 0)

            // Every slot of the new array is null, as the Parcelable.Creator contract requires.
            override fun newArray(size: Int): Array<Service?> = arrayOfNulls(size)
        }
    }

    // 0 means the flattened form holds no special objects such as file descriptors.
    override fun describeContents(): Int  = 0

    // Nullable nested objects are preceded by a 0/1 presence flag.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // writeString accepts null, and readString returns null for it, so nullable strings need
        // no presence flag.
        dest.writeString(permalink)
        dest.writeString(id)
        dest.writeInt(rawStatus)
        dest.writeString(passengers)
        dest.writeString(characteristics)
        dest.writeString(statusName)
        if (schedule == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            schedule.writeToParcel(dest, flags)
        }
        if (taxi == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // taxi is a var, so Kotlin cannot smart-cast it after the null check, which is why !!
            // is used here. The val properties below need no !! and are cast automatically.
            taxi!!.writeToParcel(dest, flags)
        }
        // Booleans are stored as 1 or 0, one int each, with no presence flag.
        dest.writeInt((if (cancelatedAllowedOnPickup) 1 else 0))
        if (timeAndDistances == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            timeAndDistances.writeToParcel(dest, flags)
        }
        dest.writeInt((if (isUvrToCallTaxi) 1 else 0))
        // A nullable Int needs a flag as well. For example, 30 is written as 1 then 30, and null
        // is written as a single 0. The reader checks the flag before it reads a second int.
        if (maxCallTime == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(maxCallTime)
        }
        dest.writeString(traveler)
        // Gson fills address from either "direccion" or "address" in the JSON, but in the parcel
        // it is a single flagged object.
        if (address == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            address.writeToParcel(dest, flags)
        }
        if (destination == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            destination.writeToParcel(dest, flags)
        }
        if (fare == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            fare.writeToParcel(dest, flags)
        }
        dest.writeInt((if (canBePaid) 1 else 0))
        dest.writeString(taxidriverCancellationReason)
        dest.writeString(customerCancellationReason)
        if (numericAmounts == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            numericAmounts.writeToParcel(dest, flags)
        }
        dest.writeString(currency)
        dest.writeString(locale)
        if (agrupation == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            agrupation.writeToParcel(dest, flags)
        }
        dest.writeString(hoursCount)
        dest.writeString(hoursPrice)
        // rate is a non-null Int, so it is written bare without a flag.
        dest.writeInt(rate)
        dest.writeString(date)
        dest.writeString(time)
        if (route == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // route is a var, so it needs !! here for the same reason as taxi.
            route!!.writeToParcel(dest, flags)
        }
        // rateCustomer does not use the 0/1 flag. writeParcelable records the object's class
        // itself, or a null marker, and the reader uses readParcelable with Service's class loader
        // to match.
        dest.writeParcelable(rateCustomer, flags)
        if (paymentMethod == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            paymentMethod.writeToParcel(dest, flags)
        }
        // paid and showIncentivatorMessage must stay in this order because both are bare ints and
        // cannot be told apart in the parcel.
        dest.writeInt((if (paid) 1 else 0))
        dest.writeInt((if (showIncentivatorMessage) 1 else 0))
        if (chat == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            chat.writeToParcel(dest, flags)
        }
        if (transaction == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            transaction.writeToParcel(dest, flags)
        }
        if (penalty == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            penalty.writeToParcel(dest, flags)
        }
        // These two booleans are the last values in the parcel and are read last by
        // createFromParcel. Any new property added after them must be appended in both places.
        dest.writeInt(if (has_penalty)  1 else 0)
        dest.writeInt(if (cancellable)  1 else 0)
    }
}
