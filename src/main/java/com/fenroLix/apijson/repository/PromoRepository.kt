/*
 * Lists, reads, creates, updates and deletes promos and reads or updates the profile plus, each
 * method enqueueing one Retrofit call and returning a LiveData that gets a single Resource when it
 * ends. Creates and updates go as multipart: text fields as RequestBody parts, images as
 * MultipartBody.Part. Success needs a 2xx with a body; error bodies go through ErrorUtils, and
 * transport failures get code 500.
 */
package com.fenroLix.apijson.repository

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.datamodel.promo.RequestProfilePlus
import com.fenroLix.datamodel.promo.ResponseDetailPromo
import com.fenroLix.datamodel.promo.ResponseProfilePlus
import com.fenroLix.datamodel.promo.ResponsePromo
import com.fenroLix.utils.Constant
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PromoRepository {
    /**
     * One page of Constant.LIMIT_NUMBER_PAGINATION promos starting at offset.
     */
    fun getPromo(agrupationId: String, offset: String, tags: String, distance: String, order: String, latitude: String, longitude: String): LiveData<Resource<ResponsePromo>> {
        // A new LiveData per call; paging twice quickly gives two independent results that may
        // arrive in either order.
        val data = MutableLiveData<Resource<ResponsePromo>>()
        // The page size comes from Constant, so callers pass only offset; the next page starts at
        // offset plus that size. All filters, numbers included, are strings sent as given.
        ApiServiceConexion.apiService?.getPromos(agrupationId, Constant.LIMIT_NUMBER_PAGINATION, offset, tags, distance, order, latitude, longitude)?.enqueue(object : Callback<ResponsePromo> {
            override fun onResponse(call: Call<ResponsePromo>, response: Response<ResponsePromo>) {
                // An empty page still parses to a ResponsePromo, so it arrives as success.
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ResponsePromo>, t: Throwable) {
                // A failure without HTTP status gets code 500 and the connection message, or
                // t.message when no application context is set.
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }

    /**
     * id is passed as given, with no blank check here.
     */
    fun getDetailPromo(id: String): LiveData<Resource<ResponseDetailPromo>> {
        val data = MutableLiveData<Resource<ResponseDetailPromo>>()
        ApiServiceConexion.apiService?.getDetailPromo(id)?.enqueue(object : Callback<ResponseDetailPromo> {
            override fun onResponse(call: Call<ResponseDetailPromo>, response: Response<ResponseDetailPromo>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ResponseDetailPromo>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        // Returned at once; the value arrives later on the main thread.
        return data
    }

    /**
     * frontBanner is required here, while updatePromo accepts null to keep the current one.
     */
    fun postPromo(description: RequestBody, discount: RequestBody, beginsAt: RequestBody, endsAt: RequestBody, tags: ArrayList<String>, frontBanner: MultipartBody.Part, banners: Array<MultipartBody.Part>): LiveData<Resource<ResponseDetailPromo>> {
        val data = MutableLiveData<Resource<ResponseDetailPromo>>()
        // Kotlin arrays are invariant, so Array<Part> cannot be passed where Array<Part?> is
        // expected; the spread builds a copy of that type.
        ApiServiceConexion.apiService?.postPromo(description, discount, beginsAt, endsAt, tags, frontBanner, arrayOf<MultipartBody.Part?>(*banners))?.enqueue(object : Callback<ResponseDetailPromo> {
            override fun onResponse(call: Call<ResponseDetailPromo>, response: Response<ResponseDetailPromo>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    // A rejected promo keeps the server's status, e.g. a 422 with
                    // {"message":"Discount too high"} gives "Discount too high" and 422.
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ResponseDetailPromo>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }

    /**
     * A null frontBanner keeps the current front banner.
     */
    fun updatePromo(id: String, description: RequestBody, discount: RequestBody, beginsAt: RequestBody, endsAt: RequestBody, tags: ArrayList<String>, deleteBanners: ArrayList<String>, frontBanner: MultipartBody.Part?, banners: Array<MultipartBody.Part>): LiveData<Resource<ResponseDetailPromo>> {
        val data = MutableLiveData<Resource<ResponseDetailPromo>>()
        // deleteBanners is passed before tags, the reverse of this method's parameter order, and
        // banners is copied to Array<Part?> as in postPromo.
        ApiServiceConexion.apiService?.updatePromo(id, description, discount, beginsAt, endsAt, deleteBanners, tags, frontBanner, arrayOf<MultipartBody.Part?>(*banners))?.enqueue(object : Callback<ResponseDetailPromo> {
            override fun onResponse(call: Call<ResponseDetailPromo>, response: Response<ResponseDetailPromo>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    // Deleted and new banners travel in this one request, so one Resource reports
                    // the outcome of both.
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ResponseDetailPromo>, t: Throwable) {
                // A connection dropped while large banners are uploading ends here too, still with
                // code 500.
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }

    fun deletePromo(id: String): LiveData<Resource<ResponseModel>> {
        val data = MutableLiveData<Resource<ResponseModel>>()
        // The reply is a generic ResponseModel; success means a 2xx with any parsable body.
        ApiServiceConexion.apiService?.deletePromo(id)?.enqueue(object : Callback<ResponseModel> {
            override fun onResponse(call: Call<ResponseModel>, response: Response<ResponseModel>) {
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }

    fun getProfilePlus(): LiveData<Resource<ResponseProfilePlus>> {
        val data = MutableLiveData<Resource<ResponseProfilePlus>>()
        // If apiService is null the returned LiveData stays empty; no error Resource is posted for
        // that case.
        ApiServiceConexion.apiService?.getProfilePlus()?.enqueue(object : Callback<ResponseProfilePlus> {
            override fun onResponse(call: Call<ResponseProfilePlus>, response: Response<ResponseProfilePlus>) {
                // A 204 reply has no body and no errorBody, so it reports the message "error" with
                // code 204.
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ResponseProfilePlus>, t: Throwable) {
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }

    /**
     * Sends body as the whole request and answers with the same ResponseProfilePlus type
     * getProfilePlus returns, so the reply can replace the shown profile.
     */
    fun updateProfilePlus(body: RequestProfilePlus): LiveData<Resource<ResponseProfilePlus>> {
        val data = MutableLiveData<Resource<ResponseProfilePlus>>()
        ApiServiceConexion.apiService?.updateProfilePlus(body)?.enqueue(object : Callback<ResponseProfilePlus> {
            override fun onResponse(call: Call<ResponseProfilePlus>, response: Response<ResponseProfilePlus>) {
                if (response.isSuccessful && response.body() != null) {
                    // setValue is only allowed on the main thread; this relies on Retrofit
                    // delivering callbacks there.
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<ResponseProfilePlus>, t: Throwable) {
                // toString() turns a null t.message into the text "null".
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }
}
