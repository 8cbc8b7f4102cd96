package com.fenroLix.view.adapter

import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.datamodel.SelectImageItem

/**
 * Shell for the picture-source dialog rows (one text row per option, a tap reports the option);
 * the full adapter replaces it.
 */
class PictureSelectionAdapter(private val items: ArrayList<SelectImageItem>, val mListener: (SelectImageItem) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(32, 32, 32, 32) }) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder.itemView as TextView).text = items[position].title
        holder.itemView.setOnClickListener { mListener(items[position]) }
    }

    override fun getItemCount(): Int = items.size
}
