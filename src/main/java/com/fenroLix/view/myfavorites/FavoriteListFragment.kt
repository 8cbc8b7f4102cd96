/*
 * Lists the favorites held by the activity-scoped FavoriteModelView in a RecyclerView and handles
 * two kinds of taps reported by the adapter. A plain tap passes the favorite to the host activity,
 * which must implement OnFavoriteSelectedListener, marks it selected in the model and closes any
 * open action mode. A tap flagged as a selection opens a contextual action mode whose delete and
 * make-default items act on favoriteSelected. Observers on the model's list, empty, editing and
 * loading values refresh the adapter and toggle the empty view, the action mode and the progress
 * bar.
 */
package com.fenroLix.view.myfavorites

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Favorite
import com.fenroLix.view.adapter.FavoriteAdapter

import java.util.ArrayList

class FavoriteListFragment : Fragment() {
    private lateinit var modelView: FavoriteModelView
    /**
     * Set in onAttach to the host and cleared in onDetach, so plain taps after detaching are not
     * forwarded.
     */
    private var mListener: OnFavoriteSelectedListener? = null
    private lateinit var viewAdapter: FavoriteAdapter
    /**
     * Non-null only while the contextual mode is open; reset in onDestroyActionMode.
     */
    private var mActionMode: ActionMode? = null
    /**
     * The favorite the action mode's items act on; it stays set after the mode closes, though its
     * isSelected flag is cleared.
     */
    private var favoriteSelected:Favorite? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        modelView =
            ViewModelProvider(activity!!).get<FavoriteModelView>(FavoriteModelView::class.java)
        // The adapter gets the list value present at creation, and !! throws if it is null; later
        // refreshes only call notifyDataSetChanged and never hand the adapter a new list.
        viewAdapter = FavoriteAdapter(modelView.arrayfavorite.value!!){fav:Favorite,isSelected:Boolean->
            if (!isSelected){
                mListener?.onClickFavorite(fav)
                modelView.selectedFavorite(fav)
                if (mActionMode!=null) mActionMode?.finish()
            }else{
                // Ends the open mode first, so its destroy callback unselects the old favorite.
                mActionMode?.finish()
                favoriteSelected = fav
                // view!! and the cast throw if the view is gone or its context is not an
                // AppCompatActivity.
                mActionMode = (view!!.context as AppCompatActivity).startSupportActionMode(mActionModeCallback)
                viewAdapter.notifyDataSetChanged()

            }
        }


    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_favorite_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initRecyclerView()
        // The fetch is started after the RecyclerView has its adapter; the observers registered
        // next also receive any value already present.
        modelView.getFavoriteList()


        modelView.arrayfavorite.observe(viewLifecycleOwner, Observer {
            updateFavoriteList(it)
        })

        modelView.isEmpty.observe(viewLifecycleOwner, Observer {
            if (it) requireView().findViewById<View>(R.id.emptyList).visibility = View.VISIBLE
            else requireView().findViewById<View>(R.id.emptyList).visibility = View.GONE
        })

        // When editing ends, the action mode is closed, and through onDestroyActionMode the
        // selected row is unselected.
        modelView.isEditing.observe(viewLifecycleOwner, Observer {
            if (it == false)
                mActionMode?.finish()
        })

        modelView.loading.observe(viewLifecycleOwner, Observer {
            if (!it)
                requireView().findViewById<ProgressBar>(R.id.progressBarFav).visibility = View.GONE
            else
                requireView().findViewById<ProgressBar>(R.id.progressBarFav).visibility = View.VISIBLE
        })

    }

    /**
     * The argument is only checked for null; the adapter keeps the list it was built with.
     */
    private fun updateFavoriteList(favlist: ArrayList<Favorite>?) {
        // An empty list is refreshed too, so no stale row stays; the isEmpty observer shows the
        // empty view over it.
        if (favlist != null)
            viewAdapter.notifyDataSetChanged()

    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerViewFavorites).apply {
            val _layoutManager = LinearLayoutManager(this@FavoriteListFragment.context).apply {
                orientation = RecyclerView.VERTICAL
            }
            layoutManager = _layoutManager
            addItemDecoration(
                DividerItemDecoration(
                    context, _layoutManager.orientation
                )
            )

            adapter = viewAdapter
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener makes attaching fail with a
        // RuntimeException.
        if (context is OnFavoriteSelectedListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    interface OnFavoriteSelectedListener {
        fun onClickFavorite(favorite: Favorite)
    }

    private fun deleteFavorite() {
        favoriteSelected?.let { modelView.deleteFavorite(it) }
    }

    private fun makeDefault() {
        // Toggles the default flag: a default favorite is sent as non-default, and any other
        // favorite is sent as default.
        favoriteSelected?.let { modelView.updateFavorite(it,!it.isDefaultFavorite)}
    }


    private val mActionModeCallback = object : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {

            mode.menuInflater.inflate(R.menu.menu_context_favorite, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning false tells the mode that the menu was not changed.
            return false
        }

        // These items do not finish the mode themselves; it closes when isEditing turns false or
        // on the next tap.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                R.id.action_delete_favorite -> {
                    deleteFavorite()
                    true
                }
                R.id.action_make_default -> {
                    makeDefault()
                    true
                }
                else -> false
            }
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            mActionMode = null
            // Only the favorite last stored in favoriteSelected is unselected, and the list is
            // redrawn to show that.
            favoriteSelected?.isSelected = false
            viewAdapter.notifyDataSetChanged()
        }
    }

}
