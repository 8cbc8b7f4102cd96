/*
 * Runs a two-field address search, one field for origin and one for destination, above a list of
 * suggestions, favorites and recent addresses. Typing three or more characters shows a spinner,
 * hands the text to the view model and re-arms a 500 ms Handler timer. When the timer fires it
 * asks the view model to search, and the results come back through its suggestions LiveData into
 * the adapter. Focusing a field writes the selection mode into both the adapter and the view
 * model's searchOptionsModel, and tints the map button. The view model is scoped to the host
 * activity, so that activity's other screens share this state.
 */
package com.fenroLix.view.searchAddress

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.fenroLix.R
import com.fenroLix.datamodel.ConfigAddressSelectionView
import com.fenroLix.datamodel.Suggestion
import com.fenroLix.utils.ColorUtil
import com.fenroLix.view.adapter.SearchSuggestionAdapter

import kotlinx.android.synthetic.main.fragment_search_address.*

class SearchAddressFragment : Fragment(), SearchView.OnQueryTextListener {
    // Set in onAttach from the host context. It is told when the map button or a suggestion is
    // clicked.
    private var mListener: OnSearchAddressFragment? = null

    private var viewAdapter: SearchSuggestionAdapter? = null
    // Comes from the activity's ViewModelProvider. If activity is null in onCreate it stays unset,
    // and every later init step would throw on first access.
    private lateinit var modelView: SearchAddresModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            modelView = ViewModelProvider(it).get(SearchAddresModelView::class.java)
        }
    }

    private fun removeCallback() {
        // Drops any pending inputFinishChecker, so only the timer from the latest keystroke
        // survives.
        handler.removeCallbacks(inputFinishChecker)
    }

    private fun setTimer() {
        lastTextEdit = System.currentTimeMillis()
        // Example: typing "mai" and then "main" within 500 ms cancels the first post, so
        // updateValueToSearch runs once, 500 ms after "main".
        handler.postDelayed(inputFinishChecker, delay)
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Returning false leaves submit to SearchView's default handling; submitting does not
        // trigger a search here.
        return false
    }

    // A change that starts a remote search shows the spinner. It is hidden when that search's
    // suggestion list arrives, empty or not.
    override fun onQueryTextChange(newText: String?): Boolean {
        // At least three characters are needed. The text is stored with setTextToSearch before the
        // timer is re-armed, so the view model already holds the latest text when
        // inputFinishChecker fires.
        if (!newText.isNullOrEmpty() && newText.length > 2) {
            progressBar2.visibility = View.VISIBLE
            modelView.setTextToSearch(newText)
            removeCallback()
            setTimer()
        }
        // Runs on every change, including short or null text, so the list is filtered locally even
        // when no remote search starts.
        viewAdapter?.filter?.filter(newText)
        return false
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_address, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every init step reads modelView, so onCreate must have run first. requestFocusSearch
        // comes after both fields have registered their focus listeners, so its focus request can
        // reach those listeners.
        this.initModelView()
        this.initRecycler()
        this.initSearchOrigin()
        this.initSearchDestination()
        this.requestFocusSearch()
        this.initMapButton()
    }

    private fun initMapButton() {
        buttonSelectInMap.setOnClickListener {
            mListener?.onSearchInMapButton()
        }
    }

    private fun initModelView() {
        // If suggestions is null, no observer is attached. An empty list leaves the adapter
        // unchanged but still hides the spinner.
        modelView.suggestions?.observe(viewLifecycleOwner, { suggestions ->
            if (suggestions != null) {
                if (suggestions.size > 0) {
                    viewAdapter?.addSuggestions(suggestions)
                }
                progressBar2.visibility = View.INVISIBLE
            }
        })
    }

    private fun initSearchDestination() {
        val txtSearch = textDestination.findViewById<EditText>(R.id.search_src_text)

        // Replaces the close icon by looking up SearchView's inner view by id.
        textDestination.findViewById<ImageView>(R.id.search_close_btn).setImageResource(R.drawable.ic_cancel_black_24dp)

        // This focus request runs before the focus listener below is registered, so the listener
        // does not fire for it.
        if (modelView.searchOptionsModel?.modeSelection == ConfigAddressSelectionView.SELECIONMODE_DESTINATION) {
            textDestination.requestFocus()
            textDestination.isIconified = false
            changeColorMapSelection(ConfigAddressSelectionView.SELECIONMODE_DESTINATION)
        }

        // The saved name is filled in with submit=false, before the query listener is set at the
        // next step, so prefilled text never starts a search.
        if (modelView.searchOptionsModel?.addresDestination != null) {
            textDestination.setQuery(
                modelView.searchOptionsModel?.addresDestination?.name, false
            )
            textDestination.isIconified = false
            // Puts the cursor at the start of the prefilled name.
            txtSearch.setSelection(0);
        }
        textDestination.setOnQueryTextListener(this)

        textDestination.setOnQueryTextFocusChangeListener { _, queryTextFocused ->
            if (queryTextFocused) {
                viewAdapter?.modeSelection = ConfigAddressSelectionView.SELECIONMODE_DESTINATION
                modelView.searchOptionsModel?.modeSelection = ConfigAddressSelectionView.SELECIONMODE_DESTINATION
                changeColorMapSelection(ConfigAddressSelectionView.SELECIONMODE_DESTINATION)
                if (TextUtils.isEmpty(textDestination.query)) {
                    textDestination.isIconified = false
                }
                // When destination gains focus and origin is empty, origin collapses back to its
                // icon.
                if (TextUtils.isEmpty(textOrigin.query)) {
                    textOrigin.isIconified = true
                }
            }
        }
        textDestination.setOnClickListener { textDestination.isIconified = false }
    }

    private fun requestFocusSearch() {
        if (modelView.searchOptionsModel?.modeSelection == ConfigAddressSelectionView.SELECIONMODE_DESTINATION) {
            textDestination.requestFocus()
            textDestination.isIconified = false
            changeColorMapSelection(ConfigAddressSelectionView.SELECIONMODE_DESTINATION)
        } else if (modelView.searchOptionsModel?.modeSelection == ConfigAddressSelectionView.SELECIONMODE_ORIGIN) {
            textOrigin.requestFocus()
            textOrigin.isIconified = false
            changeColorMapSelection(ConfigAddressSelectionView.SELECIONMODE_ORIGIN)
        }
    }

    private fun initSearchOrigin() {
        val txtSearch = textOrigin.findViewById<EditText>(R.id.search_src_text)

        textOrigin.findViewById<ImageView>(R.id.search_close_btn).setImageResource(R.drawable.ic_cancel_black_24dp)

        if (modelView.searchOptionsModel?.modeSelection == ConfigAddressSelectionView.SELECIONMODE_ORIGIN) {
            textOrigin.requestFocus()
            textOrigin.isIconified = false
            changeColorMapSelection(ConfigAddressSelectionView.SELECIONMODE_ORIGIN)
        }

        if (modelView.searchOptionsModel?.addressOrigin != null) {
            textOrigin.setQuery(modelView.searchOptionsModel?.addressOrigin?.name, false)
            textOrigin.isIconified = false
            txtSearch.setSelection(0);
        }
        textOrigin.setOnQueryTextListener(this)

        textOrigin.setOnQueryTextFocusChangeListener { _, queryTextFocused ->
            if (queryTextFocused) {
                viewAdapter?.modeSelection = ConfigAddressSelectionView.SELECIONMODE_ORIGIN
                modelView.searchOptionsModel?.modeSelection = ConfigAddressSelectionView.SELECIONMODE_ORIGIN
                changeColorMapSelection(ConfigAddressSelectionView.SELECIONMODE_ORIGIN)
                // Mirrors the destination listener: an empty destination collapses and an empty
                // origin stays expanded.
                if (TextUtils.isEmpty(
                        textDestination.query
                    )
                ) {
                    textDestination.isIconified = true
                }
                if (TextUtils.isEmpty(textOrigin.query)) {
                    textOrigin.isIconified = false
                }
            }
        }
        textOrigin.setOnClickListener { textOrigin.isIconified = false }
    }

    // 12 selects the origin field, 13 the destination field
    private fun changeColorMapSelection(activeAddress: Int) {
        // Stays 0 if the mode matches neither constant, and that value is passed on unchanged to
        // both tint calls.
        var color = 0
        if (activeAddress == ConfigAddressSelectionView.SELECIONMODE_ORIGIN) {
            color = R.color.colorPrimary
        } else if (activeAddress == ConfigAddressSelectionView.SELECIONMODE_DESTINATION) {
            color = R.color.colorSecondary
        }
        // Tints both the map icon and its label, so the map button shows which field is active.
        ColorUtil.tintImageViewCompact(requireContext(), color, imageSearchMap);
        ColorUtil.tintText(requireContext(), color, textSearchMap);
    }

    private fun initRecycler() {
        val viewManager = LinearLayoutManager(context)
        viewManager.orientation = LinearLayoutManager.VERTICAL

        // The click stores the chosen suggestion in the view model before the host is notified, so
        // the host can read it from there.
        viewAdapter = SearchSuggestionAdapter(
            requireContext(), addressList, { suggesion: Suggestion ->
                modelView.setAddress(suggesion)
                mListener?.onSuggestionClick()
            })

        recyclerSearch.layoutManager = viewManager
        recyclerSearch.adapter = viewAdapter
        recyclerSearch.visibility = View.VISIBLE

        // Uses the RecyclerView's own context for the divider.
        val context = recyclerSearch.context
        val dividerItemDecoration =
            DividerItemDecoration(
                context,
                viewManager.orientation
            )

        recyclerSearch.addItemDecoration(dividerItemDecoration)

        // lastAddress is observed inside the favorites callback, so recent addresses are added
        // only after favorites have emitted. Both append to the same addressList, which each
        // favorites emission first empties of what an earlier view or emission put there.
        modelView.getFavoriteList().observe(viewLifecycleOwner, { favorites ->
            addressList.clear()
            if (favorites != null) {
                addressList.addAll(favorites)
                viewAdapter?.notifyDataSetChanged()
            }
            modelView.lastAddress?.observe(viewLifecycleOwner, { lastAddress ->
                if (lastAddress != null) {
                    addressList.addAll(lastAddress)
                    viewAdapter?.notifyDataSetChanged()
                }
            })
        })

    }

    // The adapter receives this same ArrayList reference, so the observers below change the list
    // in place and then call notifyDataSetChanged.
    private val addressList = ArrayList<Suggestion>();

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the listener fails fast with a RuntimeException at attach
        // time.
        if (context is OnSearchAddressFragment) {
            mListener = context
        } else {
            throw RuntimeException("$context must implement OnOrderNowFragmentListener")
        }
    }


    /*
        Implementation searchview string changed listener with delay interval
     */
    private var delay: Long = 500

    private var lastTextEdit: Long = 0
    // Handler() binds to the looper of the thread that constructs the fragment, and posted checks
    // run on that looper.
    private val handler = Handler()
    // Posted by setTimer and cancelled by removeCallback, so at most one is pending at a time.
    private val inputFinishChecker = Runnable {
        modelView.updateValueToSearch()
    }
}
