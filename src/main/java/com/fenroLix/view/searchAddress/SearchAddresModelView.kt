/*
 * Backs an address search screen by building three lists for display as LiveData: favorites,
 * recent addresses and geocode suggestions for typed text, each starting with a header row. Text
 * typed by the user goes into text through setTextToSearch and reaches the search only when
 * updateValueToSearch pushes it into textToSearch, which the chain built by suggestions watches.
 * That chain sends the text to GeoCodeRepository with a position taken from searchOptionsModel.
 * setAddress writes the suggestion the user picks back into searchOptionsModel as origin or
 * destination. The favorite and recent lists are shared fields that each successful request clears
 * and refills.
 */
package com.fenroLix.view.searchAddress

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.viewModelScope

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.repository.FavoriteRepository
import com.fenroLix.apijson.repository.GeoCodeRepository
import com.fenroLix.datamodel.Address
import com.fenroLix.datamodel.ConfigAddressSelectionView
import com.fenroLix.datamodel.Favorite
import com.fenroLix.datamodel.GeocodeSearchResult
import com.fenroLix.datamodel.LastAddresses
import com.fenroLix.datamodel.Position
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.SearchAddressModel
import com.fenroLix.datamodel.Suggestion
import com.fenroLix.utils.UtilsFunction

import com.fenroLix.utils.UtilsFunction.Companion.longToast
import kotlinx.coroutines.launch

/**
 * Manage the logical for provider suggestions of address, filter the locations
 * by model view
 * @see AndroidViewModel
 * @see Address
 * @see com.fenroLix.datamodel.Favorite
 * @see com.fenroLix.datamodel.LastAddresses
 * @see Suggestion
 *
 */
class SearchAddresModelView(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the LiveData last returned by suggestions; createArraySuggestionFavorite empties its
     * current value in place.
     */
    private var suggestionList: LiveData<ArrayList<Suggestion>>? = null
    private val geoRepository = GeoCodeRepository()
    /**
     * Only updateValueToSearch writes it, and each write starts a new search through the chain
     * built in suggestions.
     */
    private var textToSearch = MutableLiveData<String>()
    /**
     * Read when suggestions is read, so set it first; while it is null, setAddress stores nothing
     * and the search gets no position.
     */
    var searchOptionsModel: SearchAddressModel? = null
    /**
     * Pending text that has not yet been sent to the search.
     */
    var text: String = ""

    /**
     *
     * @param suggestion it contains the address
     */
    fun setAddress(suggestion: Suggestion) {
        // A plain Suggestion, such as a header row, leaves this null, and null is then written
        // into the selected slot.
        var address: Address? = null
        if (suggestion is Favorite) {
            // The !! throws if a favorite has no address.
            address = suggestion.address!!
        } else if (suggestion is LastAddresses) {
            // Rebuilds an Address from the recent-address fields; fields that LastAddresses does
            // not carry are passed as null.
            address = Address(
                suggestion.name,
                null,
                null,
                null, suggestion.locality,
                suggestion.province,
                suggestion.country,
                null,
                suggestion.latitude,
                suggestion.longitude,
                null,
                suggestion.location_id)

        } else if (suggestion is Address) {
            // The same object is stored, not a copy.
            address = suggestion
        }
        // mode 12 selects the origin address, anything else the destination
        if (searchOptionsModel != null && searchOptionsModel!!.modeSelection == ConfigAddressSelectionView.SELECIONMODE_ORIGIN) {
            searchOptionsModel?.addressOrigin = address
        } else {
            searchOptionsModel?.addresDestination = address
        }
    }

    fun setTextToSearch(text: String) {
        this.text = text
    }

    /**
     * LiveData.setValue must run on the main thread. Calling this again with the same text still
     * starts a new search.
     */
    fun updateValueToSearch() {
        textToSearch.value = this.text
    }

    /**
     * Every call to getFavoriteList publishes this same list object, so an earlier result changes
     * when a later call refills it.
     */
    internal val favoriteArrayList = ArrayList<Suggestion>()


    /**
     * @return the list of favorite addresses.
     */
    fun getFavoriteList(): LiveData<ArrayList<Suggestion>> {
        // Each call makes a new LiveData and a new request, so observers of an earlier call never
        // see a later result.
        val suggestionFavoriteOrLastAddress = MutableLiveData<ArrayList<Suggestion>>()
        val favoriteRepository = FavoriteRepository()
        viewModelScope.launch {
            try {
                val list = favoriteRepository.getFavorites()
                // A null or failed response, or one with no body, leaves the list as it was, so
                // the previous contents are published again, or an empty list on the first call.
                if (list != null && list.isSuccessful && list.body() != null) {
                    // A new answer replaces what an earlier call put in the shared list.
                    favoriteArrayList.clear()
                    val favoriteList = list.body()
                    // The header comes first, so 3 favorites give 4 rows.
                    val suggestionFavorite = Suggestion(Suggestion.TYPE_HEADER)
                    suggestionFavorite.title = getApplication<Application>().getString(R.string.search_addres_favorite_header)
                    suggestionFavorite.suggestion = false
                    favoriteArrayList.add(suggestionFavorite)
                    var i = 0
                    val n = favoriteList!!.size
                    while (i < n) {
                        val suggestion = favoriteList[i] as Suggestion
                        suggestion.typeSuggestion = Suggestion.TYPE_FAVORITE
                        favoriteArrayList.add(suggestion)
                        i++
                    }
                }
            } catch (throwable: Throwable) {
                // The toast is posted to the UI thread, and the current list is still published
                // below.
                UtilsFunction.runOnUiThread {
                    if (FenrolixApplication.context != null) {
                        FenrolixApplication.context!!.longToast(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error")
                    }
                }
            }
            // Runs after success and failure alike.
            suggestionFavoriteOrLastAddress.setValue(favoriteArrayList)
        }
        return suggestionFavoriteOrLastAddress
    }

    /**
     *
     * @return list of last address searched
     */
    val lastAddress: LiveData<ArrayList<Suggestion>>
        get() {

            // Each read of lastAddress starts a new request and returns a new LiveData.
            val suggestionFavoriteOrLastAddress = MutableLiveData<ArrayList<Suggestion>>()
            val favoriteRepository = FavoriteRepository()

            viewModelScope.launch {
                try {
                    val list = favoriteRepository.getLastAddress()
                    // Same rule as for favorites: a failed or empty answer republishes the old
                    // list.
                    if (list != null && list.isSuccessful && list.body() != null) {
                        lastAddressArrayList.clear()
                        val body = list.body()
                        val header = Suggestion(Suggestion.TYPE_HEADER)
                        header.title = getApplication<Application>().getString(R.string.title_header_last_address)
                        header.suggestion = false
                        lastAddressArrayList.add(header)

                        for (lastAddresses in body!!) {
                            lastAddresses.typeSuggestion = Suggestion.TYPE_LAST_ADDRESS
                            lastAddressArrayList.add(lastAddresses)
                        }
                    }
                } catch (throwable: Throwable) {
                    // A failure here is only logged, with no toast.
                    Log.e("SearchAddress", throwable.message.toString())
                }
                suggestionFavoriteOrLastAddress.setValue(lastAddressArrayList)
            }
            return suggestionFavoriteOrLastAddress
        }
    /**
     * Although declared after the getter, this is set up when the object is built, so it exists
     * before any read of lastAddress.
     */
    internal val lastAddressArrayList = ArrayList<Suggestion>()

    /**
     * Use the SearchAddressModel to obtain the location of the user and provide it to
     * the GeoCodeRepository.
     * @return it retrieves a list of prediction to show the user according to the text.
     */
    val suggestions: LiveData<ArrayList<Suggestion>>?
        get() {
            if (suggestionList == null) {
                suggestionList = MutableLiveData()
            }
            var position: Position? = null
            // The origin address takes priority over the model's position; if neither is set, the
            // position stays null.
            val address = if (searchOptionsModel == null) null else searchOptionsModel!!.addressOrigin
            if (address != null) {
                position = Position(address.latitude?.toDouble(), address.longitude?.toDouble())
            } else if (searchOptionsModel?.position != null) {

                position = searchOptionsModel!!.position!!
            }

            // The lambdas keep the position as it was when suggestions was read; later changes to
            // searchOptionsModel take effect only on the next read.
            val finalPosition = position

            // Each new value in textToSearch starts a geocode search; a null text starts none, and
            // a result that is not a successful one with data gives an empty list.
            suggestionList = Transformations.switchMap(textToSearch) { t ->
                t?.let {
                    // The inner switchMap drops the previous search's LiveData when new text
                    // arrives, so only the latest search feeds the list.
                    Transformations.switchMap(geoRepository.geoCodeSearch(it, finalPosition)) { geoCodeSearchResultResource ->
                        if (geoCodeSearchResultResource?.status == Resource.Status.SUCCESS && geoCodeSearchResultResource.data != null) {
                            createArraySuggestionFavorite(geoCodeSearchResultResource.data)
                        } else MutableLiveData(ArrayList<Suggestion>())
                    }
                }
            }
            return suggestionList
        }

    /**
     * Builds the rows for one geocode result; unlike the favorite and recent headers, this header
     * has suggestion set to true.
     */
    private fun createArraySuggestionFavorite(
        suggestionResult: GeocodeSearchResult
    ): MutableLiveData<ArrayList<Suggestion>>{
        // Created already holding its value, so the switchMap emits the list at once.
        val results =MutableLiveData<ArrayList<Suggestion>>()

        val list = ArrayList<Suggestion>()

        // Empties, in place, the list the last search handed out, before the new list replaces
        // it.
        suggestionList?.value?.clear()


        val suggestionHeader = Suggestion(Suggestion.TYPE_HEADER)
        suggestionHeader.title =
                (getApplication<Application>().getString(R.string.search_addres_suggestion_header))
        suggestionHeader.suggestion = true
        list.add(suggestionHeader)

        // Changes the type of the result's own address objects; 2 addresses give 3 rows, with the
        // header first.
        for (address in suggestionResult.addressList) {
            address.typeSuggestion = Suggestion.TYPE_SUGGESTION
            list.add(address)
        }
        results.value=list
        return results
    }

}
