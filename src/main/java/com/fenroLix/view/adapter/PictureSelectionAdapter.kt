/*
 * Shows picture source options in a RecyclerView, each with an icon and a title; the holder binds
 * the row and sets its click to pass the item back. The list is held by reference and never
 * changed here.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.SelectImageItem

import kotlinx.android.synthetic.main.item_picture_selection.view.*

/**
 * Rows of the picture source dialog; a tap hands the chosen item to listener.
 */
class PictureSelectionAdapter(private val items: ArrayList<SelectImageItem>,
                              private val listener: (SelectImageItem) -> Unit) :
        RecyclerView.Adapter<PictureSelectionAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_picture_selection, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position], listener)
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: SelectImageItem, listener: (SelectImageItem) -> Unit) {
            // item.icon must be a drawable resource id, since it goes to setImageResource.
            view.imagePictureOption.setImageResource(item.icon)
            view.textPictureOption.text = item.title
            view.setOnClickListener { listener(item) }
        }
    }
}
