/*
 * Shows a list of promos in a RecyclerView with one extra footer row at the end that shows or
 * hides a loading indicator. getItemViewType picks the footer for the position just past the last
 * promo, which is position 0 when the list is empty. onCreateViewHolder builds the matching holder
 * and onBindViewHolder fills it. Promo rows show the approval state, end date, name, place,
 * discount and banner, and both tap targets call mListener with the promo and four of its views.
 * The access flag, fixed at construction, decides which tap target is visible, and the isLoading
 * field decides what the footer shows when it is bound.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.fenroLix.R
import com.fenroLix.datamodel.promo.Promo
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.wang.avi.AVLoadingIndicatorView

import java.text.DateFormat
import java.util.ArrayList

class PromoListAdapter(private val promoArray: ArrayList<Promo>,
                       private val access: Boolean,
                       val mListener: (Promo, View, View, View, View) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes are returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder; the two values only need to differ.
     */
    private val TYPE_PROMO = 2
    private val TYPE_LOADING = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        var viewHolder: RecyclerView.ViewHolder? = null

        // A promo holder is built before the checks, so any viewType other than TYPE_LOADING ends
        // with a promo holder and viewHolder is never null at the return.
        viewHolder = ViewHolder(LayoutInflater.from(parent.context), parent)
        if(viewType == TYPE_PROMO) {
            viewHolder = ViewHolder(LayoutInflater.from(parent.context), parent)
        }else if (viewType == TYPE_LOADING) {
            viewHolder = ViewHolderLoading(LayoutInflater.from(parent.context), parent)
        }
        return viewHolder!!
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when(holder.itemViewType){
            // Promo rows only get positions below promoArray.size, so the index here is in range.
            TYPE_PROMO -> {
                (holder as ViewHolder).bindHolderViewPromo(promoArray[position])
            }
            TYPE_LOADING -> {
                (holder as ViewHolderLoading).bindHolderLoading()
            }
        }
    }

    // One extra row at the end for the loading footer
    override fun getItemCount(): Int {
        // For 3 promos this gives 4 rows: positions 0 to 2 for promos and 3 for the footer. An
        // empty list gives 1 row, the footer alone.
        return promoArray.count() + 1
    }

    override fun getItemViewType(position: Int): Int {
        // A position equal to size is the footer; with an empty list the only position, 0, also
        // equals size, so the size check covers the same case.
        if (promoArray.size == 0 || position == promoArray.size) {
            return TYPE_LOADING
        } else {
            return TYPE_PROMO
        }
    }

    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.item_promo_plus, parent, false)) {

        fun bindHolderViewPromo(promo: Promo) {

            // With access, the card button area is shown and the click_promo area hidden, and
            // without it the reverse, so only one of the two tap targets below is visible.
            if (access) {
                itemView.findViewById<View>(R.id.cardButtom).show()
                itemView.findViewById<View>(R.id.click_promo).hide()
            } else {
                itemView.findViewById<View>(R.id.cardButtom).hide()
                itemView.findViewById<View>(R.id.click_promo).show()
            }

            // A promo counts as approved once validatedAt is set, whatever its value.
            itemView.findViewById<TextView>(R.id.item_state_promo_plus).text =
                if (promo.validatedAt != null) itemView.context.getString(R.string.approved) else itemView.context.getString(
                    R.string.pending
                )
            // A missing end date is passed on as an empty string.
            itemView.findViewById<TextView>(R.id.item_ends_promo_plus).text =
                UtilsFunction.formatDate(promo.endsAt ?: "", DateFormat.MEDIUM)
            itemView.findViewById<TextView>(R.id.text_title_promo_plus).text = promo.name

            // Falls back to the address when zone is null or empty.
            if (promo.zone != null && promo.zone != "") {
                itemView.findViewById<TextView>(R.id.text_location_promo_plus).text =
                    promo.zone
            } else {
                itemView.findViewById<TextView>(R.id.text_location_promo_plus).text =
                    promo.address
            }
            itemView.findViewById<TextView>(R.id.text_percent_promo_plus).text =
                "${promo.discount}%"

            // Tries the original banner, then the medium one, then an empty string; the
            // placeholder shows while the image loads.
            Glide.with(itemView.context)
                .load(promo.front_banner?.original ?: promo.front_banner?.medium ?: "")
                .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                .placeholder(R.drawable.ic_placeholder)
                .into(itemView.findViewById(R.id.item_image_promo_plus))

            // Both listeners pass the image, title, location and discount views along with the
            // promo, so the callback receives the same set whichever target is tapped.
            itemView.findViewById<LinearLayout>(R.id.item_edit_promo_plus).setOnClickListener{
                mListener(promo, itemView.findViewById(R.id.item_image_promo_plus),
                    itemView.findViewById(R.id.text_title_promo_plus),
                    itemView.findViewById(R.id.text_location_promo_plus),
                    itemView.findViewById(R.id.text_percent_promo_plus))
            }

            itemView.findViewById<RelativeLayout>(R.id.click_promo).setOnClickListener{
                mListener(promo, itemView.findViewById(R.id.item_image_promo_plus),
                    itemView.findViewById(R.id.text_title_promo_plus),
                    itemView.findViewById(R.id.text_location_promo_plus),
                    itemView.findViewById(R.id.text_percent_promo_plus))
            }
        }

    }

    inner class ViewHolderLoading(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.item_loading, parent, false)) {

        fun bindHolderLoading() {
            // isLoading is read only at bind time, so changing it later does not update a footer
            // already on screen until that row is bound again, for example via notifyItemChanged
            // on the last position.
            if (!isLoading) {
                itemView.findViewById<AVLoadingIndicatorView>(R.id.progressLoading).visibility = View.GONE
                itemView.findViewById<View>(R.id.textLoading).hide()
            } else {
                itemView.findViewById<AVLoadingIndicatorView>(R.id.progressLoading).visibility = View.VISIBLE
                itemView.findViewById<View>(R.id.textLoading).show()
            }

        }
    }

    /**
     * Public and read by bindHolderLoading; it starts true, so the footer first shows the progress
     * indicator and its text.
     */
    var isLoading: Boolean = true
}
