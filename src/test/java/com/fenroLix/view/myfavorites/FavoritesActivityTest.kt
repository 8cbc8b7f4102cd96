/*
 * Robolectric tests for the favourites screen run against the backend stub, seeded in setUp with
 * two favourites for one client. open builds the activity, waits for both rows and lays the list
 * out so its row views exist. actionOnRow long-presses a row and fires an item of the contextual
 * action mode the list fragment starts. Each test then waits until the stub's stored list, the
 * FavoriteModelView state and the views agree.
 */
package com.fenroLix.view.myfavorites

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import backendstub.Clients
import backendstub.Favorites
import com.fenroLix.R
import com.fenroLix.storeToken
import com.fenroLix.useBackend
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FavoritesActivityTest {

    private lateinit var clientId: String

    @Before
    fun setUp() {
        useBackend()
        val client = Clients.add("600333444", "secret", "Ana")
        clientId = client.id
        storeToken(client.authToken)
        Favorites.add(client, "Casa", address("Calle Mayor 1, Madrid"))
        Favorites.add(client, "Trabajo", address("Gran Vía 28, Madrid"))
    }

    private fun address(name: String) = JsonObject().apply {
        // Both favourites share the same coordinates; only the name differs.
        addProperty("name", name); addProperty("latitude", "40.4155"); addProperty("longitude", "-3.7074")
    }

    /**
     * stored returns the stub's live list for this client, so changes made through it are seen by
     * the backend, and the call throws if the client has no entry.
     */
    private fun stored() = Favorites.byClient[clientId]!!

    private fun open(): Pair<FavoritesActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(FavoritesActivity::class.java).setup().get()
        val recycler = activity.findViewById<RecyclerView>(R.id.recyclerViewFavorites)
        waitFor { recycler.adapter!!.itemCount == 2 }
        // A fixed measure and layout makes the RecyclerView bind its rows, so
        // findViewHolderForAdapterPosition can return them.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 1080, 1920)
        return activity to recycler
    }

    /** Long-presses a row and picks an item of the contextual action mode it starts. */
    private fun FavoritesActivity.actionOnRow(recycler: RecyclerView, row: Int, action: Int) {
        recycler.findViewHolderForAdapterPosition(row)!!.itemView.performLongClick()
        val list = supportFragmentManager.findFragmentByTag("LIST")!!
        // The action mode is read by reflection from the private field mActionMode of the fragment
        // tagged "LIST", so renaming that field breaks these tests.
        val mode = FavoriteListFragment::class.java.getDeclaredField("mActionMode").apply { isAccessible = true }.get(list) as ActionMode
        mode.menu.performIdentifierAction(action, 0)
    }

    @Test
    fun setDefaultThenDeleteRoundTrip() {
        val (activity, recycler) = open()
        activity.actionOnRow(recycler, 1, R.id.action_make_default)
        val modelView = ViewModelProvider(activity)[FavoriteModelView::class.java]
        // Setting the default is done only once the stub, the model's list and the end of editing
        // mode all reflect it.
        waitFor { stored()[1].defaultFavorite && modelView.arrayfavorite.value!![1].isDefaultFavorite && modelView.isEditing.value == false }
        // Row 0 ("Casa") is deleted after row 1 became the default, leaving "Trabajo" as the only
        // favourite.
        activity.actionOnRow(recycler, 0, R.id.action_delete_favorite)
        waitFor { stored().size == 1 && recycler.adapter!!.itemCount == 1 }
        assertEquals("Trabajo", stored()[0].alias)
    }

    @Test
    fun anEmptyListIsNoErrorAndItsNoticeGoesOnceFavoritesArrive() {
        // A copy is taken before clearing, because stored() is the live list and clearing it would
        // empty any direct reference to it.
        val saved = stored().toList()
        stored().clear()
        val controller = Robolectric.buildActivity(FavoritesActivity::class.java).setup()
        val modelView = ViewModelProvider(controller.get())[FavoriteModelView::class.java]
        waitFor { modelView.loading.value == false }
        assertEquals(View.VISIBLE, controller.get().findViewById<View>(R.id.emptyList).visibility)
        // An empty list shows the emptyList view and must not raise an error toast.
        assertEquals(null, ShadowToast.getTextOfLatestToast())

        // Favourites saved meanwhile are fetched again when the screen is recreated (rotation).
        stored().addAll(saved)
        // Recreating the activity must fetch the favourites again, so the two restored entries
        // appear.
        controller.recreate()
        val recycler = controller.get().findViewById<RecyclerView>(R.id.recyclerViewFavorites)
        waitFor { recycler.adapter!!.itemCount == 2 }
        // Idling the main looper runs pending UI work, so the empty notice is hidden before its
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.emptyList).visibility)
    }

    @Test
    fun renameFromTheDetailAndEmptyAliasIsIgnored() {
        val (activity, recycler) = open()
        recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor { activity.supportFragmentManager.findFragmentByTag("DETAIL")?.view != null }
        val alias = activity.findViewById<EditText>(R.id.aliasFavoriteDetail)
        val confirm = activity.findViewById<Button>(R.id.buttonConfirmEdition)
        assertEquals("Casa", alias.text.toString())

        alias.setText("")
        confirm.performClick()
        // An empty alias is ignored, and the confirm button stays enabled.
        assertTrue(confirm.isEnabled)

        alias.setText("Casa de Ana")
        confirm.performClick()
        // A non-empty alias is saved to the first stored favourite.
        waitFor { stored()[0].alias == "Casa de Ana" }
    }
}
