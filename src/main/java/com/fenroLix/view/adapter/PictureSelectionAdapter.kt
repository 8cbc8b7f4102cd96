package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.SelectImageItem

/**
 * Rows of the picture source dialog (icon and title); a tap hands the row's item to listener.
 */
class PictureSelectionAdapter(private val items: ArrayList<SelectImageItem>, val listener: (SelectImageItem) -> Unit)
    : RecyclerView.Adapter<PictureSelectionAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_picture_selection, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<ImageView>(R.id.image_picture_option).setImageResource(item.icon)
        holder.itemView.findViewById<TextView>(R.id.text_picture_option).text = item.title
        holder.itemView.setOnClickListener { listener(item) }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
