/*
 * Shows a mixed list of search rows (favorites, address suggestions, section headers and recent
 * addresses) and narrows it by a typed query. suggestionList is the full source and is only read;
 * suggerstionListFiltered is what the list displays, so getItemCount, getItemViewType and
 * onBindViewHolder all index into it. Each item's typeSuggestion picks the layout in
 * onCreateViewHolder and the subtype cast in onBindViewHolder. The filter builds a new list from
 * suggestionList off the main thread and publishResults swaps it in, while addSuggestions rebuilds
 * the displayed list on its own, so each of these two writers replaces the other's result.
 */
package com.fenroLix.view.adapter

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Address
import com.fenroLix.datamodel.ConfigAddressSelectionView
import com.fenroLix.datamodel.Favorite
import com.fenroLix.datamodel.LastAddresses
import com.fenroLix.datamodel.Suggestion
import com.fenroLix.utils.ColorUtil

import java.util.Locale

/**
 * Clicking a bound favorite, suggestion or recent-address row calls listener with that row's item;
 * header rows get no click handler.
 */
class SearchSuggestionAdapter(val context: Context, val suggestionList: ArrayList<Suggestion>, private val listener: (Suggestion) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), Filterable {

    /**
     * This starts as the same list object as suggestionList. addSuggestions and each filter result
     * replace the reference, so suggestionList, which the filter reads on a worker thread, is not
     * changed through it here.
     */
    var suggerstionListFiltered: ArrayList<Suggestion> = suggestionList
    /**
     * A single filter instance is kept and handed out by getFilter, so every filter request goes
     * through the same ItemFilter.
     */
    private val mFilter = ItemFilter()
    /**
     * Only compared with SELECIONMODE_ORIGIN while binding: that value tints row icons with
     * colorPrimary and any other value with colorSecondary. Because it is read at bind time,
     * changing it alters visible rows only after they are rebound.
     */
    var modeSelection: Int = 0

    // View types: 1 favorite, 2 suggestion, 3 header, 4 last address
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            Suggestion.TYPE_FAVORITE -> {
                val view = inflater.inflate(R.layout.item_favorite_suggestion, parent, false)
                ViewHolderFavorite(view)
            }
            Suggestion.TYPE_SUGGESTION -> {
                val view: View = inflater.inflate(R.layout.item_suggestion, parent, false)
                ViewHolderSuggestion(view)
            }
            Suggestion.TYPE_HEADER -> {
                val view = inflater.inflate(R.layout.item_header_search, parent, false)
                ViewHolderHeader(view)
            }
            Suggestion.TYPE_LAST_ADDRESS -> {
                val view = inflater.inflate(R.layout.item_suggestion, parent, false)
                ViewHolderLastAddress(view)
            }
            else -> {
                // Rows of any other type get this layout, and onBindViewHolder has no branch for
                // them, so they are shown without being bound.
                val view: View = inflater.inflate(R.layout.item_agrupation, parent, false)
                ViewHolderFavorite(view)
            }
        }
    }

    /**
     * Each cast assumes the item's typeSuggestion matches its class. For example, a row typed
     * TYPE_FAVORITE must be a Favorite, or the cast throws ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            Suggestion.TYPE_FAVORITE -> (holder as ViewHolderFavorite).bind(
                suggerstionListFiltered[position] as Favorite,
                listener
            )
            Suggestion.TYPE_SUGGESTION -> (holder as ViewHolderSuggestion).bind(
                suggerstionListFiltered[position] as Address,
                modeSelection,
                listener
            )
            Suggestion.TYPE_LAST_ADDRESS -> (holder as ViewHolderLastAddress).bind(
                suggerstionListFiltered[position] as LastAddresses,
                modeSelection,
                listener
            )
            Suggestion.TYPE_HEADER -> (holder as ViewHolderHeader).bind(suggerstionListFiltered[position])
        }
    }

    override fun getItemCount(): Int {
        return suggerstionListFiltered.size
    }

    override fun getItemViewType(position: Int): Int {
        return suggerstionListFiltered[position].typeSuggestion
    }

    class ViewHolderSuggestion(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(
            address: Address,
            modeSelection: Int,
            listener: (Suggestion) -> Unit
        ) = with(itemView) {
            view.findViewById<TextView>(R.id.nameSuggestion).text = address.name
            view.findViewById<TextView>(R.id.completeDireccionSuggest).text = address.name
            if (modeSelection == ConfigAddressSelectionView.SELECIONMODE_ORIGIN) {
                ColorUtil.tintImageViewCompact(
                    context,
                    R.color.colorPrimary,
                    view.findViewById<ImageView>(R.id.imgSuggestion)
                )
            } else {
                ColorUtil.tintImageViewCompact(
                    context,
                    R.color.colorSecondary,
                    view.findViewById<ImageView>(R.id.imgSuggestion)
                )
            }
            // with(itemView) makes this the whole row's listener. It is replaced on every bind, so
            // a recycled row reports the address it now shows.
            setOnClickListener { listener(address) }
        }
    }

    // Header
    class ViewHolderHeader(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(
            suggestion: Suggestion
        ) = with(itemView) {
            view.findViewById<TextView>(R.id.titleHeader).text = suggestion.title

            // GONE rather than INVISIBLE, so headers without the icon take no space for it. Both
            // branches set visibility because rows are recycled.
            if (suggestion.suggestion) {
                view.findViewById<ImageView>(R.id.iconHeader).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(R.id.iconHeader).visibility = View.GONE
            }
        }
    }

    // favorites
    class ViewHolderFavorite(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(
            favorite: Favorite,
            listener: (Suggestion) -> Unit
        ) = with(itemView) {
            view.findViewById<TextView>(R.id.aliasFavorite).text = favorite.alias
            // A favorite with no address leaves this field empty.
            view.findViewById<TextView>(R.id.completeDireccion).text = favorite.address?.name
            setOnClickListener { listener(favorite) }
        }
    }

    class ViewHolderLastAddress(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(
            lastAddress: LastAddresses,
            modeSelection: Int,
            listener: (Suggestion) -> Unit
        ) = with(itemView) {
            view.findViewById<TextView>(R.id.nameSuggestion).text = lastAddress.name
            view.findViewById<TextView>(R.id.completeDireccionSuggest).text =
                lastAddress.street + ", " + lastAddress.locality + ", " + lastAddress.province
            if (modeSelection == ConfigAddressSelectionView.SELECIONMODE_ORIGIN) {
                ColorUtil.tintImageViewCompact(
                    context,
                    R.color.colorPrimary,
                    view.findViewById<ImageView>(R.id.imgSuggestion)
                )
            } else {
                ColorUtil.tintImageViewCompact(
                    context,
                    R.color.colorSecondary,
                    view.findViewById<ImageView>(R.id.imgSuggestion)
                )
            }
            setOnClickListener { listener(lastAddress) }
        }
    }

    private inner class ItemFilter : Filter() {
        override fun performFiltering(charSequence: CharSequence): FilterResults {
            val results = FilterResults()
            // An empty query yields suggestionList itself, not a copy, so every source row
            // returns. Rows added by addSuggestions exist only in the displayed list, so they are
            // dropped here, as they are for any non-empty query.
            val filterList: ArrayList<Suggestion> = if (TextUtils.isEmpty(charSequence)) {
                suggestionList
            } else {
                var filteredList: ArrayList<Suggestion> = ArrayList()
                // Matching is a lowercase substring test. Example: the query "Cen" becomes "cen",
                // so a favorite aliased "Centro" is kept, as is one whose street contains "cen".
                val lower = charSequence.toString().lowercase(Locale.getDefault())
                suggestionList.indices.forEach {
                    val item: Suggestion = suggestionList.get(it)
                    if (item.typeSuggestion == Suggestion.TYPE_FAVORITE) {
                        val favorite = item as Favorite
                        val aliac = favorite.alias?.lowercase(Locale.getDefault())
                        val street = favorite.address?.street?.lowercase(Locale.getDefault())
                        // A null alias and a null street make both tests false, so such an item is
                        // dropped.
                        if (aliac?.contains(lower) == true || street?.contains(lower) == true) {
                            filteredList.add(item)
                        }
                    } else if (item.typeSuggestion == Suggestion.TYPE_LAST_ADDRESS) {
                        val lastAddress = item as LastAddresses
                        val aliac = lastAddress.name?.lowercase(Locale.getDefault())
                        val street = lastAddress.street?.lowercase(Locale.getDefault())

                        if (aliac?.contains(lower) == true || street?.contains(lower) == true) {
                            filteredList.add(item)
                        }
                    } else {
                        // Headers and address suggestions are never filtered out, so a header
                        // stays even when every row under it was removed.
                        filteredList.add(item)
                    }
                }
                filteredList
            }
            results.values = filterList
            results.count = filterList.size
            return results
        }

        override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            // Runs on the main thread. The unchecked cast holds because performFiltering always
            // stores an ArrayList.
            suggerstionListFiltered = filterResults.values as ArrayList<Suggestion>
            try {
                notifyDataSetChanged()
            } catch (e: IndexOutOfBoundsException) {
                // The exception is only logged, and the new list stays in place.
                Log.d("Exception adapter", "" + e)
            }
        }
    }

    override fun getFilter(): Filter {
        return mFilter
    }

    /**
     * Replaces the address-suggestion section of what is currently displayed. Every
     * TYPE_SUGGESTION row, and every header whose title contains the suggestion header string, is
     * removed; then arrayList is appended at the end. Example: displayed [fav header, fav1,
     * suggestion header, s1, s2] with arrayList [suggestion header, s3] gives [fav header, fav1,
     * suggestion header, s3]. A header with a null title is kept.
     */
    fun addSuggestions(arrayList: ArrayList<Suggestion>) {

        // Starting from the displayed list keeps the current filter's result rather than the full
        // source.
        var dataList: ArrayList<Suggestion> = ArrayList(suggerstionListFiltered)
        var list: ArrayList<Suggestion> = ArrayList()
        dataList.forEach {
            if (it.typeSuggestion == Suggestion.TYPE_SUGGESTION || (it.typeSuggestion == Suggestion.TYPE_HEADER && (it.title?.contains(
                    context.getString(R.string.search_addres_suggestion_header)
                ) == true))
            ) {
                list.add(it)
            }
        }
        // This changes a copy of the current list, never suggestionList itself.
        dataList.removeAll(list)
        dataList.addAll(arrayList)
        this.suggerstionListFiltered = dataList
        notifyDataSetChanged()
    }

}
