/*
 * Holds the state behind the club promotion screens: the chosen sort key, the selected tags, the
 * current promo id and the last known location. It turns that state and form input into calls on
 * PromoRepository and returns the repository's LiveData to the screen. getPromo only starts
 * loading once initLocation has supplied a non-null location. The methods for promo detail, update
 * and delete all act on whatever idPromo holds at call time, so idPromo must be set before any of
 * them is called.
 */
package com.fenroLix.view.club

import android.location.Location

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ProgressRequestBody
import com.fenroLix.apijson.repository.PromoRepository
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.datamodel.SpinnerPromo
import com.fenroLix.datamodel.TagsPromo
import com.fenroLix.datamodel.promo.OpeningHours
import com.fenroLix.datamodel.promo.OpeningHoursDetail
import com.fenroLix.datamodel.promo.RequestProfilePlus
import com.fenroLix.datamodel.promo.ResponseDetailPromo
import com.fenroLix.datamodel.promo.ResponseProfilePlus
import com.fenroLix.datamodel.promo.ResponsePromo
import com.google.android.gms.maps.model.LatLng

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ClubModelView: ViewModel() {
    private val promoRepository =
        PromoRepository()

    /**
     * setDataSpinnerPromo only appends and nothing here clears this list, so calling it twice
     * leaves six entries.
     */
    var listSpinnerPromo = ArrayList<SpinnerPromo>()
    /**
     * The sort key is read inside the switchMap lambda in getPromo, so a change here applies to
     * the next location update, even for a LiveData returned earlier.
     */
    var idOrderPromo = "proximity"
    var idTags = ArrayList<TagsPromo>()
    /**
     * An empty string until the screen assigns one. getDetailPromo, updatePromo and deletePromo
     * all send this value as it stands.
     */
    var idPromo = ""


    /**
     * Appends the three sort options in a fixed order: proximity, recent, discount. Only the entry
     * whose key equals id gets the true flag. For example, id "recent" yields the flags false,
     * true, false. Any other id adds nothing.
     */
    fun setDataSpinnerPromo(id: String){
        when (id) {
            "proximity" -> {
                listSpinnerPromo.add(
                    SpinnerPromo(
                        "proximity",
                        R.drawable.ic_location,
                        R.string.promo_proximity,
                        true
                    )
                )
                listSpinnerPromo.add(
                    SpinnerPromo(
                        "recent",
                        R.drawable.ic_clock,
                        R.string.promo_recent,
                        false
                    )
                )
                listSpinnerPromo.add(
                    SpinnerPromo(
                        "discount",
                        R.drawable.ic_offer,
                        R.string.promo_discount,
                        false
                    )
                )
            }
            "recent" -> {
                listSpinnerPromo.add(
                    SpinnerPromo(
                        "proximity",
                        R.drawable.ic_location,
                        R.string.promo_proximity,
                        false
                    )
                )
                listSpinnerPromo.add(
                    SpinnerPromo(
                        "recent",
                        R.drawable.ic_clock,
                        R.string.promo_recent,
                        true
                    )
                )
                listSpinnerPromo.add(
                    SpinnerPromo(
                        "discount",
                        R.drawable.ic_offer,
                        R.string.promo_discount,
                        false
                    )
                )
            }
            "discount" -> {
                listSpinnerPromo.add(
                    SpinnerPromo(
                        "proximity",
                        R.drawable.ic_location,
                        R.string.promo_proximity,
                        false
                    )
                )
                listSpinnerPromo.add(
                    SpinnerPromo(
                        "recent",
                        R.drawable.ic_clock,
                        R.string.promo_recent,
                        false
                    )
                )
                listSpinnerPromo.add(
                    SpinnerPromo(
                        "discount",
                        R.drawable.ic_offer,
                        R.string.promo_discount,
                        true
                    )
                )
            }
        }
    }

    /**
     * Read once, when the ViewModel is constructed. It falls back to an empty list when the app
     * configuration or its plusClub is null.
     */
    val tags: ArrayList<TagsPromo> = FenrolixApplication.configurationApp?.plusClub?.tags ?: arrayListOf()

    /**
     * The source that getPromo switches on. It stays without a value until initLocation receives a
     * non-null Location.
     */
    private var lastLocation = MutableLiveData<LatLng>()
    fun initLocation(location: Location?) {
        // A null location is ignored, and any earlier coordinates are kept.
        if (location != null) {
            lastLocation.value =
                LatLng(
                    location.latitude,
                    location.longitude
                )
        }
    }


    /**
     * Promo
     */
    fun getPromo(offset: String): LiveData<Resource<ResponsePromo>> {
        // Joins the selected tag ids with commas and no trailing comma. For example, ids 3 and 7
        // give "3,7", and an empty idTags gives "". The string is fixed at the moment getPromo is
        // called.
        val tags= StringBuilder()
        for (i in 0 until idTags.size){
            tags.append(idTags[i].id)
            if (i!=idTags.size-1){
                tags.append(",")
            }
        }

        // Every new value of lastLocation starts a fresh repository request with the same offset
        // and tag string but the current idOrderPromo. The !! throws a NullPointerException if the
        // configuration, plusClub or plusClubAgrupation is null when the lambda runs.
        return Transformations.switchMap(lastLocation) {
            promoRepository.getPromo(
                FenrolixApplication.configurationApp?.plusClub?.plusClubAgrupation!!,
                offset,
                tags.toString(),
                "50",
                idOrderPromo,
                it.latitude.toString(),
                it.longitude.toString()
            )
        }
    }

    /**
     * Sends the current idPromo, which is "" if nothing has assigned it.
     */
    fun getDetailPromo(): LiveData<Resource<ResponseDetailPromo>> {
        return promoRepository.getDetailPromo(idPromo)
    }

    fun postPromo(
        description: String,
        discount: String,
        beginsAt: String,
        endsAt: String,
        tags: ArrayList<String>,
        frontBanner: File,
        banners: List<File>,
        listener: ProgressRequestBody.UploadCallBacks
    ): LiveData<Resource<ResponseDetailPromo>> {

        // Each text field travels as its own text/plain part of the multipart request.
        val partDescription = RequestBody.create(MediaType.parse("text/plain"), description)
        val partDiscount = RequestBody.create(MediaType.parse("text/plain"), discount)
        val partBeginsAt = RequestBody.create(MediaType.parse("text/plain"), beginsAt)
        val partEndsAt = RequestBody.create(MediaType.parse("text/plain"), endsAt)

        // Every file gets its own index for the upload listener. The front banner is 0 and
        // banners[i] is i + 1, so three banners get indexes 1, 2 and 3.
        val requestBody = ProgressRequestBody(0, MediaType.parse("image/*"), frontBanner, listener)
        val front_banner =
            MultipartBody.Part.createFormData("front_banner", frontBanner.name, requestBody)

        val bannerParts =
            Array(banners.size) { i ->
                val body =
                    ProgressRequestBody(i + 1, MediaType.parse("image/*"), banners[i], listener)
                // Banner parts share the field name "banners[]" and use the full file path as the
                // filename. The front banner uses only File.name.
                MultipartBody.Part.createFormData("banners[]", banners[i].path, body)
            }

        // Tags go to the repository as a plain list of strings, not as multipart parts.
        return promoRepository.postPromo(partDescription, partDiscount, partBeginsAt, partEndsAt, tags, front_banner, bannerParts)
    }

    fun updatePromo(
        description: String,
        discount: String,
        beginsAt: String,
        endsAt: String,
        tags: ArrayList<String>,
        frontBanner: File?,
        banners: List<File>,
        deleteBanners: ArrayList<String>,
        listener: ProgressRequestBody.UploadCallBacks
    ): LiveData<Resource<ResponseDetailPromo>> {

        val partDescription = RequestBody.create(MediaType.parse("text/plain"), description)
        val partDiscount = RequestBody.create(MediaType.parse("text/plain"), discount)
        val partBeginsAt = RequestBody.create(MediaType.parse("text/plain"), beginsAt)
        val partEndsAt = RequestBody.create(MediaType.parse("text/plain"), endsAt)

        // In an update the front banner is optional. The part stays null when no new file is
        // given, and the repository receives that null.
        var frontBannerPart: MultipartBody.Part? = null

        if (frontBanner != null) {
            val requestBody = ProgressRequestBody(0, MediaType.parse("image/*"), frontBanner, listener)
            frontBannerPart =
                MultipartBody.Part.createFormData("front_banner", frontBanner.name, requestBody)
        }


        // The banners are built exactly as in postPromo, with indexes starting at 1. An empty list
        // gives an empty array.
        val bannerParts =
            Array(banners.size) { i ->
                val body =
                    ProgressRequestBody(i + 1, MediaType.parse("image/*"), banners[i], listener)
                MultipartBody.Part.createFormData("banners[]", banners[i].path, body)
            }

        // deleteBanners is passed through unchanged alongside the new files. The promo to change
        // is the one held in idPromo.
        return promoRepository.updatePromo(idPromo,partDescription, partDiscount, partBeginsAt, partEndsAt, tags, deleteBanners,frontBannerPart, bannerParts)
    }

    /**
     * Deletes the promo whose id is currently in idPromo.
     */
    fun deletePromo(): LiveData<Resource<ResponseModel>> {
        return promoRepository.deletePromo(idPromo)
    }

    /**
     * Plus Club profile
     */
    fun getProfilePlus(): LiveData<Resource<ResponseProfilePlus>>? {
        return promoRepository.getProfilePlus()
    }

    /**
     * Packs seven from/to/closed triples into one OpeningHours, adds the profile fields and sends
     * them as a single request object. Coordinates stay strings exactly as the caller supplies
     * them.
     */
    fun updateProfilePlus(
        name: String,
        description: String,
        fromMonday: String,
        toMonday: String,
        closedMonday: Boolean,
        fromTuesday: String,
        toTuesday: String,
        closedTuesday: Boolean,
        fromWednesday: String,
        toWednesday: String,
        closedWednesday: Boolean,
        fromThursday: String,
        toThursday: String,
        closedThursday: Boolean,
        fromFriday: String,
        toFriday: String,
        closedFriday: Boolean,
        fromSaturday: String,
        toSaturday: String,
        closeSaturday: Boolean,
        fromSunday: String,
        toSunday: String,
        closedSunday: Boolean,
        tags: ArrayList<String>,
        address: String,
        latitude: String,
        longitude: String
    ): LiveData<Resource<ResponseProfilePlus>> {



        // The closed flag becomes "1" when the day is closed and null otherwise. The from/to
        // strings are kept in either case.
        val monday = OpeningHoursDetail(fromMonday, toMonday, closed(closedMonday))
        val tuesday = OpeningHoursDetail(fromTuesday, toTuesday, closed(closedTuesday))
        val wednesday = OpeningHoursDetail(fromWednesday, toWednesday, closed(closedWednesday))
        val thursday = OpeningHoursDetail(fromThursday, toThursday, closed(closedThursday))
        val friday = OpeningHoursDetail(fromFriday, toFriday, closed(closedFriday))
        val saturday = OpeningHoursDetail(fromSaturday, toSaturday, closed(closeSaturday))
        val sunday = OpeningHoursDetail(fromSunday, toSunday, closed(closedSunday))

        val openingHours =
            OpeningHours(
                monday,
                tuesday,
                wednesday,
                thursday,
                friday,
                saturday,
                sunday
            )


        // The argument order must match the RequestProfilePlus constructor, because the arguments
        // are positional and the fields have the same types.
        val requestProfile = RequestProfilePlus(
            name,
            description,
            openingHours,
            tags,
            address,
            latitude,
            longitude

        )

        return promoRepository.updateProfilePlus(
            requestProfile
        )
    }

    /**
     * Maps true to "1" and false to null, so an open day carries no closed value.
     */
    private fun closed(bool: Boolean): String? {
        return if (bool) "1"
        else null
    }
}
