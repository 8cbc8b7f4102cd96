/*
 * Drives the address search screen under Robolectric against the backend stub, and checks one
 * repository call directly. setUp registers a client, stores its token and gives it one favourite,
 * so every screen opens with favourites listed. Tests wait for that first load before typing, so
 * any later rows come from the search. start builds the activity from a destination-mode
 * SearchAddressModel, open keeps only the activity, and rows reads the adapter's filtered list,
 * which is what the recycler shows. type sets the query and advances the main looper, and waitFor
 * polls until background answers land.
 */
package com.fenroLix.view.searchAddress

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import backendstub.ClientRecord
import backendstub.Clients
import backendstub.Favorites
import com.fenroLix.R
import com.fenroLix.apijson.repository.GeoCodeRepository
import com.fenroLix.datamodel.Address
import com.fenroLix.datamodel.ConfigAddressSelectionView
import com.fenroLix.datamodel.GeoResponse
import com.fenroLix.datamodel.Position
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.SearchAddressModel
import com.fenroLix.datamodel.Suggestion
import com.fenroLix.datamodel.parameters.GeocodeReverseParameters
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.utils.INTENTREQUEST
import com.fenroLix.view.adapter.SearchSuggestionAdapter
import com.fenroLix.waitFor
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SelectionAddressTest {
    /**
     * The stub's record for the signed-in client. A test can change its token afterwards to make
     * the server refuse requests.
     */
    private lateinit var client: ClientRecord

    @Before
    fun setUp() {
        useBackend()
        client = Clients.add("600222333", "secret", "Ana")
        storeToken(client.authToken)
        Favorites.add(client, "Casa", JsonObject().apply {
            addProperty("name", "Calle Mayor 1, Madrid"); addProperty("latitude", "40.4155"); addProperty("longitude", "-3.7074")
        })
    }

    private fun start(): ActivityController<SelectionAddressActivity> {
        // Both addresses start null, so only the destination is picked. The position is the same
        // point the favourite uses.
        val model = SearchAddressModel(null, null, ConfigAddressSelectionView.SELECIONMODE_DESTINATION, Position(40.4155, -3.7074))
        val intent = Intent(RuntimeEnvironment.getApplication(), SelectionAddressActivity::class.java)
            .putExtra("SEARCHMODEL_EXTRA", model)
        // setup() takes the activity through create, start and resume, so the first favourites
        // request is already under way when this returns.
        return Robolectric.buildActivity(SelectionAddressActivity::class.java, intent).setup()
    }

    private fun open(): SelectionAddressActivity = start().get()

    private fun SelectionAddressActivity.rows(): List<Suggestion> =
        (findViewById<RecyclerView>(R.id.recyclerSearch).adapter as SearchSuggestionAdapter).suggerstionListFiltered

    /** Types in the destination field, then lets the 500 ms debounce run. */
    private fun SelectionAddressActivity.type(text: String) {
        findViewById<SearchView>(R.id.textDestination).setQuery(text, false)
        // 600 ms of simulated main-looper time clears the debounce with a 100 ms margin. Without
        // it the query would never reach the search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    @Test
    fun searchAndPickReturnsCode85WithTheAddress() {
        val activity = open()
        waitFor { activity.rows().any { it.typeSuggestion == Suggestion.TYPE_FAVORITE } }
        activity.type("gran v")
        waitFor { activity.rows().any { it is Address } }
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerSearch)
        // Forces a measure and layout pass on a 1080 by 1920 screen so view holders exist. Without
        // it, findViewHolderForAdapterPosition may return null for the address row.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        val row = activity.rows().indexOfFirst { it is Address }
        recycler.findViewHolderForAdapterPosition(row)!!.itemView.performClick()

        // Picking a row must do three things: set the search request code as the result, send back
        // the model with the chosen address as destination, and finish.
        assertEquals(INTENTREQUEST.SEARCH_ADDRESSREQUEST, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent.getParcelableExtra<SearchAddressModel>("SEARCHMODEL_EXTRA")!!
        assertEquals("Gran Vía 28, Madrid", result.addresDestination?.name)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun searchUnderThreeCharactersStaysLocal() {
        val activity = open()
        waitFor { activity.rows().any { it.typeSuggestion == Suggestion.TYPE_FAVORITE } }
        activity.type("Ca")
        // Gives any background thread real time to answer. The looper is then idled again so
        // posted results would reach the list before the asserts.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(activity.rows().none { it is Address })
        assertTrue(activity.rows().any { it.typeSuggestion == Suggestion.TYPE_FAVORITE })
        // No search started, so no spinner either.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.progressBar2).visibility)
    }

    @Test
    fun aFailedSearchStopsTheSpinner() {
        val activity = open()
        waitFor { activity.rows().any { it.typeSuggestion == Suggestion.TYPE_FAVORITE } }
        // Only the stub's copy changes; the app still sends the token stored in setUp.
        client.authToken = "expired" // the server refuses the search
        activity.type("gran v")
        waitFor { activity.findViewById<View>(R.id.progressBar2).visibility == View.INVISIBLE }
        assertTrue(activity.rows().none { it is Address })
    }

    @Test
    fun aRecreatedScreenListsFavoritesAndLastAddressesOnce() {
        val controller = start()
        // Two headers mean the first favourites and last-addresses load has fully reached the
        // list.
        waitFor { controller.get().rows().count { it.typeSuggestion == Suggestion.TYPE_HEADER } == 2 }
        controller.recreate()
        waitFor { controller.get().rows().count { it.typeSuggestion == Suggestion.TYPE_HEADER } >= 2 }
        // Favourites header, the favourite, last addresses header (no last addresses yet).
        assertEquals(listOf(Suggestion.TYPE_HEADER, Suggestion.TYPE_FAVORITE, Suggestion.TYPE_HEADER), controller.get().rows().map { it.typeSuggestion })
    }

    @Test
    fun reverseGeocodeAnswersForThePoint() {
        var result: Resource<GeoResponse>? = null
        // observeForever needs no lifecycle owner, so the repository's LiveData is read without
        // any screen.
        GeoCodeRepository().geoCodeReverse(GeocodeReverseParameters(40.4201, -3.7026)).observeForever(Observer { result = it })
        waitFor { result != null }
        assertEquals(Resource.Status.SUCCESS, result!!.status)
    }
}
