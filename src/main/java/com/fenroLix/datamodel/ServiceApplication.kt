/*
 * Request body for asking for a service, mapped by Gson to the annotated JSON keys and also passed
 * between Android components as a Parcelable. An instance starts from the no-argument constructor
 * and is filled from a ServiceDetail by updateServiceApplication, or is rebuilt field by field by
 * CREATOR. writeToParcel and createFromParcel share one positional format in which each nullable
 * map or object is preceded by an int of 1 when present or 0 when absent, so both methods must
 * keep the same field order.
 */
package com.fenroLix.datamodel

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

import com.fenroLix.AddressOrigin
import com.fenroLix.utils.Constant
import com.fenroLix.utils.UtilsFunction
import com.google.gson.annotations.SerializedName

class ServiceApplication(@SerializedName("caracteristicas") var options : HashMap<String,Boolean>?,
                         @SerializedName("idiomas") var languages : HashMap<String,Boolean>?,
                         @SerializedName("tipo_aplicacion_cliente_id") var appClientId: Int?,
                         @SerializedName("direccion") var originDirection: AddressOrigin?,
                         @SerializedName("destination_address") var destinationDirection: String?,
                         @SerializedName("destination") var destination: PositionDestination?,
                         @SerializedName("fecha_servicio_diferido") var dateService : String?,
                         @SerializedName("passengers") var passenger : Int,
                         @SerializedName("agrupacion_id") var agrupationId : String?,
                         @SerializedName("estado") private val state : Int,
                         @SerializedName("tip") var tip : Float = 0f,
                         @SerializedName("viajero") var traveler: Traveler?,
                         @SerializedName("preferred_taxi_permalink") var preferredTaxiPermalink : String? = null,
                         @SerializedName("favorite") val favorite: Favorite?,
                         var fare: Fare?) : Parcelable {

    /**
     * Defaults: one passenger, state 1, no tip, and a grouping id taken from
     * UtilsFunction.getAgrupationID(); every other field is null.
     */
    constructor(): this(null,null, null,
            null, null, null, null, 1, UtilsFunction.getAgrupationID(), 1, 0f, null, null, null, null)

    /**
     * state is private, so this string and the parcel are the only places it appears; tip,
     * preferredTaxiPermalink and fare are left out of it.
     */
    override fun toString(): String {
        return "ServiceApplication(clienId='$', options=$options, languages=$languages, appClientId=$appClientId, originDirection=$originDirection, destinationDirection=$destinationDirection, dateService=$dateService, passenger=$passenger, agrupationId=$agrupationId, state=$state, traveler=$traveler, favorite=$favorite)"
    }

    /**
     * Copies a ServiceDetail into this request. A field whose source is null keeps its current
     * value, except appClientId and agrupationId, which are always reassigned.
     */
    fun updateServiceApplication(service : ServiceDetail){
        // The destination is set only when both latitude and longitude are present; if either is
        // null, destination and destinationDirection stay as they were.
        service.destination?.latitude?.let {
            service.destination.longitude?.let {
                this.destination = PositionDestination(service.destination.latitude.toDouble(),
                        service.destination.longitude.toDouble())
                // With a street the text is "street, number, locality", for example "Main, 5,
                // Town"; with a null or empty street it falls back to the origin address name and
                // locality.
                this.destinationDirection = if (!TextUtils.isEmpty(service.destination.street)) {
                    "${service.destination.street}, ${service.destination.number}, ${service.destination.locality}"
                } else {
                    "${service.address?.name}, ${service.address?.locality}"
                }
            }
        }

        service.address?.let{
            this.originDirection = AddressOrigin.addressOrigin(service.address)
        }

        this.appClientId = Constant.APPLICATION_TYPE_ID
        service.extendedAgrupation?.let {
            this.agrupationId = service.extendedAgrupation.id
        } ?: run { this.agrupationId = UtilsFunction.getAgrupationID() }
        this.passenger = service.passengers
        // A Traveler is built when either name or phone is present; with both null the previous
        // traveler stays.
        if (service.traveler != null || service.travelerPhone != null) {
            this.traveler = Traveler(service.traveler, service.travelerPhone)
        }

        service.selectedLanguages?.let {
            // The map is replaced, not merged, and each listed language maps to true; for example
            // ["en","fr"] becomes {en=true, fr=true}.
            this.languages = HashMap()
            for (language in it) {
                languages?.set(language, true)
            }
        }

        service.extras?.let {
            this.options = HashMap()
            for (extra in it) {
                options?.set(extra, true)
            }
        }

        service.numericAmounts?.let {
            val amount = service.numericAmounts.numericTip
            // Only a positive tip overwrites the current one; 0 or a negative amount leaves tip
            // unchanged.
            if (amount > 0){
                this.tip = service.numericAmounts.numericTip
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Layout per map: flag 1, entry count, then for each entry the key string and 1 or 0 for the
     * boolean; a null map writes only flag 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        options
                ?.run {
                    parcel.writeInt(1)
                    parcel.writeInt(size)
                    for ((key, value) in this) {
                        parcel.writeString(key)
                        parcel.writeInt(if (value) 1 else 0)
                    }
                }
                ?: run {
                    parcel.writeInt(0)
                }
        languages
                ?.run {
                    parcel.writeInt(1)
                    parcel.writeInt(size)
                    for ((key, value) in this) {
                        parcel.writeString(key)
                        parcel.writeInt(if (value) 1 else 0)
                    }
                }
                ?: run {
                    parcel.writeInt(0)
                }
         // appClientId is an Int? with no null-aware writer, so it also gets a presence flag
         // before its value.
         appClientId
                 ?.run {
                     parcel.writeInt(1)
                     parcel.writeInt(this)
                 }
                 ?: run {
                     parcel.writeInt(0)
                 }
        originDirection
                ?.run {
                    parcel.writeInt(1)
                    // Inside run, this call resolves to the AddressOrigin's own writeToParcel,
                    // which appends its fields directly after the flag.
                    writeToParcel(parcel, flags)
                }
                ?: run {
                    parcel.writeInt(0)
                }
        // Strings are written without a flag because writeString accepts null and readString
        // returns it.
        parcel.writeString(destinationDirection)
        destination?.run{
            parcel.writeInt(1)
            writeToParcel(parcel,flags)
        } ?: run{
            parcel.writeInt(0)
        }
        parcel.writeString(dateService)
        parcel.writeInt(passenger)
        parcel.writeString(agrupationId)
        parcel.writeInt(state)
        parcel.writeFloat(tip)
        traveler?.run {
            parcel.writeInt(1)
            writeToParcel(parcel,flags)
        } ?: run {
            parcel.writeInt(0)
        }
        parcel.writeString(preferredTaxiPermalink)
        // favorite and fare use let instead of run but produce the same flag-then-body layout.
        favorite?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
        fare?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, flags)
        } ?: parcel.writeInt(0)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ServiceApplication> {
            override fun createFromParcel(parcel: Parcel): ServiceApplication {
                // Read in the same order as writeToParcel
                val options = if (parcel.readInt() == 0) {
                    null
                } else {
                    // The count written by writeToParcel sizes the map up front, and the loop
                    // reads exactly that many key and boolean pairs.
                    val size = parcel.readInt()
                    HashMap<String, Boolean>(size).apply {
                        for (i in 0 until size) {
                            // Any non-zero int reads as true, matching the 1 or 0 that
                            // writeToParcel writes.
                            this[parcel.readString()] = parcel.readInt() != 0
                        }
                    }
                }

                val languages = if (parcel.readInt() == 0) {
                    null
                } else {
                    val size = parcel.readInt()
                    HashMap<String, Boolean>(size).apply {
                        for (i in 0 until size) {
                            this[parcel.readString()] = parcel.readInt() != 0
                        }
                    }
                }

                // The flag is read first; only when it is non-zero does the following int hold the
                // id.
                val appClientId = if (parcel.readInt() == 0) null else  parcel.readInt()
                // Each nested CREATOR reads the object's fields right after its flag, so the
                // nested format must be unchanged for the reads after it to line up.
                val originDirection = if (parcel.readInt() == 0) null else AddressOrigin.CREATOR.createFromParcel(parcel)
                val destinationDirection = parcel.readString()
                val destination = if (parcel.readInt() == 0) null else PositionDestination.CREATOR.createFromParcel(parcel)
                val dateService = parcel.readString()
                val passenger = parcel.readInt()
                val agrupationId = parcel.readString()
                val state = parcel.readInt()
                val tip = parcel.readFloat()
                val traveler = if (parcel.readInt() == 0) null else Traveler.CREATOR.createFromParcel(parcel)
                val preferredTaxiPermalink = parcel.readString()
                val favorite = if (parcel.readInt() == 0) null else Favorite.CREATOR.createFromParcel(parcel)
                val fare = if (parcel.readInt() != 0) Fare.CREATOR.createFromParcel(parcel) else null

                // The constructor argument order matches the primary constructor, not the parcel
                // order, although here the two coincide.
                return ServiceApplication(options, languages, appClientId, originDirection, destinationDirection,
                        destination, dateService, passenger, agrupationId, state, tip, traveler,
                        preferredTaxiPermalink, favorite, fare)
            }

            override fun newArray(size: Int): Array<ServiceApplication?> {
                return arrayOfNulls(size)
            }
        }
    }

}
