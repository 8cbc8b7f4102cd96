/*
 * Shows FrontBanner images in rows, loading each banner's medium image with Glide using a
 * placeholder and a fade-in. A tap reports the banner together with the position it was bound at.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.fenroLix.R
import com.fenroLix.datamodel.promo.FrontBanner

import java.util.ArrayList

import kotlinx.android.synthetic.main.item_images_detail_club.view.*

class ImagePromoAdapter(private val frontArray: ArrayList<FrontBanner>, val mListener: (FrontBanner, Int) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever builds this inner ViewHolder, so the cast holds for every
        // holder passed in.
        holder.let {
            (it as ViewHolder).bindHolderViewPromo(frontArray[position], position)
        }
    }

    override fun getItemCount(): Int = frontArray.size

    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup)
        : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_images_detail_club, parent, false)) {

        fun bindHolderViewPromo(front: FrontBanner, position: Int) {
            // Glide.with(itemView.context) ties the request to that context's lifecycle. Loading
            // into the same ImageView again replaces an earlier request on a recycled row.
            Glide.with(itemView.context)
                .load(front.medium)
                .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
                .placeholder(R.drawable.ic_placeholder)
                .into(itemView.image_promo_detail)

            // The position is captured when the row is bound and is not the live adapter position.
            itemView.setOnClickListener { mListener(front, position) }
        }
    }
}
