/*
 * Shows a row of promo tags, each styled as selected or unselected from a per-tag flag read from
 * prefs rather than from state held here. onBindViewHolder passes each tag and its position to the
 * holder, which sets the look and text and wires a tap to mListener. The adapter itself never
 * changes selection; prefs must be updated and rows rebound for a tag's look to change.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.prefs
import com.fenroLix.R
import com.fenroLix.datamodel.TagsPromo

import java.util.ArrayList

class PromoTagsAdapter(private val tagsArray: ArrayList<TagsPromo>,
                       val mListener: (TagsPromo, Int) -> Unit):
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * Only one layout is used, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return ViewHolder(LayoutInflater.from(parent.context), parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        (holder as ViewHolder).bindHolderViewPromo(tagsArray[position], position)
    }

    override fun getItemCount(): Int {
        return tagsArray.count()
    }

    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.item_tags, parent, false)) {

        fun bindHolderViewPromo(tag: TagsPromo, position: Int) {

            // The selected look is the selected tab drawable with white text; the unselected look
            // uses the unselected drawable with the primary colour.
            if (prefs.getSelectedTag(tag.id)) {
                itemView.findViewById<TextView>(R.id.text_tags_promo).background = ContextCompat.getDrawable(this.itemView.context, R.drawable.drawable_tabs_selected)
                itemView.findViewById<TextView>(R.id.text_tags_promo).setTextColor(ContextCompat.getColor(this.itemView.context, android.R.color.white))
            }else{
                itemView.findViewById<TextView>(R.id.text_tags_promo).background = ContextCompat.getDrawable(this.itemView.context, R.drawable.drawable_tabs_unselected)
                itemView.findViewById<TextView>(R.id.text_tags_promo).setTextColor(ContextCompat.getColor(this.itemView.context, R.color.colorPrimary))
            }

            itemView.findViewById<TextView>(R.id.text_tags_promo).text = tag.name

            // The position is the one captured at this bind, so after the list changes it is
            // current only once the row is bound again.
            itemView.setOnClickListener{
                mListener(tag, position)
            }
        }
    }
}
