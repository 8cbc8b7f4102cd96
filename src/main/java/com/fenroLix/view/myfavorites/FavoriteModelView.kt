/*
 * Holds the favorites screen state: one ArrayList of Favorite published through LiveData, plus
 * loading, editing and empty flags. Each public action launches a coroutine in viewModelScope and
 * calls FavoriteRepository. On success it edits the same list instance in place and posts it
 * again. On a failed response or any thrown error it shows a long toast through the application
 * context instead. The flags are raised before the call and lowered at the end of the coroutine,
 * whichever branch ran, and selectedFavorite must be called before updateAliasFavorite, which
 * reads favoriteSelected.
 */
package com.fenroLix.view.myfavorites

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.apijson.repository.FavoriteRepository
import com.fenroLix.datamodel.Favorite
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.google.gson.JsonObject

import kotlinx.coroutines.launch

class FavoriteModelView : ViewModel() {

    private val favoriteRepository = FavoriteRepository()
    var isEditing = MutableLiveData<Boolean>()
    var isEmpty = MutableLiveData<Boolean>()
    var loading = MutableLiveData<Boolean>()
    private val mArrayFavorites = MutableLiveData<ArrayList<Favorite>>()
    var arrayfavorite: LiveData<ArrayList<Favorite>> = mArrayFavorites
    /**
     * Set only by selectedFavorite and read by updateAliasFavorite; it stays null until a favorite
     * is selected.
     */
    var favoriteSelected: Favorite? = null
        private set

    /**
     * loading starts true so the screen shows progress until the first getFavoriteList finishes.
     * The list starts as an empty, non-null ArrayList, which the later value!! reads rely on.
     */
    init {
        mArrayFavorites.value = arrayListOf()
        isEditing.value = false
        isEmpty.value = false
        loading.value = true
    }

    fun getFavoriteList() {
        viewModelScope.launch {
            // array is the very instance held by mArrayFavorites, so clear and addAll change the
            // published list directly, and postValue re-sends the same reference to notify
            // observers.
            val array = arrayfavorite.value
            try {
                val response = favoriteRepository.getFavorites()

                // A successful reply with an empty list empties the list; a reply with no body takes
                // the error branch.
                if (response != null && response.isSuccessful && response.body() != null) {
                    array?.clear()
                    array?.addAll(response.body()!!)
                    mArrayFavorites.postValue(array)

                } else {
                    val defaultError = FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error"
                    val errorString = ErrorUtils.validateError(response, defaultError)
                    UtilsFunction.runOnUiThread {
                        FenrolixApplication.context?.let {
                            it.longToast(errorString)
                        }
                    }
                }
            } catch (e: Throwable) {
                UtilsFunction.runOnUiThread {
                    FenrolixApplication.context?.let {
                        val errorString = it.getString(R.string.failed_conexion) ?: "Error"
                        it.longToast(errorString)
                    }
                }
            }
            // Runs after success and failure alike. Because the list was changed in place,
            // isArrayEmpty already sees the new size even before postValue has delivered it.
            isArrayEmpty()
            loading.postValue(false)
        }
    }
    /**
     * Sets isEmpty to true for an empty list and back to false once the list has items.
     */
    private fun isArrayEmpty() {
        // Since init sets a non-null list, the null test only matters if the value is ever
        // replaced by null. For example, 0 items posts true and 3 items posts false.
        if (arrayfavorite.value != null && arrayfavorite.value?.size == 0) {
            isEmpty.postValue(true)
        } else {
            isEmpty.postValue(false)
        }
    }

    fun selectedFavorite(favorite: Favorite) {
        favoriteSelected = favorite
    }

    fun deleteFavorite(favorite: Favorite) {
        // Both flags are raised on the caller's thread before the request and lowered at the end
        // of the coroutine.
        isEditing.postValue(true)
        loading.postValue(true)
        viewModelScope.launch {
            val array = arrayfavorite.value
            try {
                // A null id throws inside the try, so it ends in the generic toast instead of
                // propagating.
                val response = favoriteRepository.deleteFavorite(favorite.id!!)

                // A successful response with an empty or null local list still takes the error
                // branch and shows a toast.
                if (response != null && response.isSuccessful && array != null && array.isNotEmpty()) {
                    for (favoritetem in array) {
                        if (favorite.id == favoritetem.id) {
                            array.remove(favorite)
                            // Stopping right after the removal matters, because continuing the for
                            // loop over an ArrayList that was just modified would throw
                            // ConcurrentModificationException.
                            break
                        }
                    }
                    mArrayFavorites.postValue(array)
                    isArrayEmpty()
                } else {
                    val defaultError = FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error"
                    val errorString = ErrorUtils.validateError(response, defaultError)
                    UtilsFunction.runOnUiThread {
                        FenrolixApplication.context?.let {
                            it.longToast(errorString)
                        }
                    }
                }
            } catch (e: Throwable) {
                UtilsFunction.runOnUiThread {
                    FenrolixApplication.context?.let {
                        val errorString = it.getString(R.string.failed_conexion) ?: "Error"
                        it.longToast(errorString)
                    }
                }
            }
            loading.postValue(false)
            isEditing.postValue(false)
        }
    }

    fun updateFavorite(favorite: Favorite, default: Boolean) {
        loading.postValue(true)
        isEditing.postValue(true)
        val json = getJsonUpdateFavorite(favorite ,null, default)
        viewModelScope.launch {
            try {
                val response = favoriteRepository.updateFavorite(favorite.id!!, json)

                if (response != null && response.isSuccessful) {
                    val array = mArrayFavorites.value!!
                    for (favoriteItem in array) {
                        // Acts as a toggle on the item with the same id. For example, with A
                        // default and B not, passing B sets B true and A false, while passing A
                        // (already default) leaves every item false.
                        favoriteItem.isDefaultFavorite =
                            favorite.id == favoriteItem.id && !favorite.isDefaultFavorite
                    }
                    mArrayFavorites.postValue(array)
                } else {
                    val defaultError = FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error"
                    val errorString = ErrorUtils.validateError(response, defaultError)
                    UtilsFunction.runOnUiThread {
                        FenrolixApplication.context?.let {
                            it.longToast(errorString)
                        }
                    }
                }
            } catch (e: Throwable) {
                UtilsFunction.runOnUiThread {
                    FenrolixApplication.context?.let {
                        val errorString = it.getString(R.string.failed_conexion) ?: "Error"
                        it.longToast(errorString)
                    }
                }
            }
            isEditing.postValue(false)
            loading.postValue(false)
        }
    }

    /**
     * Builds a JSON string with a favorito object holding alias and default_favorite; a null alias
     * keeps the favorite's current alias.
     */
    private fun getJsonUpdateFavorite(favorite: Favorite, alias: String?, default: Boolean): String {
        val favorito = JsonObject()
        if (alias != null) {
            favorito.addProperty("alias", alias)
        } else {
            favorito.addProperty("alias", favorite.alias)
        }
        favorito.addProperty("default_favorite", default)
        val jsonObject = JsonObject()
        jsonObject.add("favorito", favorito)
        return jsonObject.toString()
    }

    fun updateAliasFavorite(alias: String?) {
        isEditing.postValue(true)
        // favoriteSelected!! is evaluated on the caller's thread outside the try, so calling this
        // before selectedFavorite throws to the caller. The current default flag is resent
        // unchanged.
        val json = getJsonUpdateFavorite(favoriteSelected!!, alias, favoriteSelected!!.isDefaultFavorite)
        viewModelScope.launch {
            try {
                val response = favoriteRepository.updateFavorite(favoriteSelected?.id!!, json)

                if (response != null && response.isSuccessful) {
                    val array = mArrayFavorites.value!!
                    for (favorite in array) {
                        if (favorite.id == favoriteSelected?.id) {
                            // Each item whose id matches gets the passed alias as given.
                            favorite.alias = alias
                        }
                    }
                    mArrayFavorites.postValue(array)
                } else {
                    val defaultError = FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error"
                    val errorString = ErrorUtils.validateError(response, defaultError)
                    UtilsFunction.runOnUiThread {
                        FenrolixApplication.context?.let {
                            it.longToast(errorString)
                        }
                    }
                }
            } catch (e: Throwable) {
                UtilsFunction.runOnUiThread {
                    FenrolixApplication.context?.let {
                        val errorString = it.getString(R.string.failed_conexion) ?: "Error"
                        it.longToast(errorString)
                    }
                }
            }
            // Only isEditing is lowered here, matching the flag this method raised; loading is
            // never touched.
            isEditing.postValue(false)
    }
    }
}
