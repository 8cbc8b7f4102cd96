/*
 * Shows the given cancellation reasons as plain text rows; it keeps a reference to the caller's
 * list, so the caller must notify it after changing that list.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.Extra

/**
 * One row per cancellation reason; a tap hands the reason to the listener.
 */
class CancelationAdapter(private val list: ArrayList<Extra>, val mListener: (Extra?) -> Unit) :
    RecyclerView.Adapter<CancelationAdapter.ViewHolder>() {

    /**
     * The row layout's root must be a TextView, because the inflated view is cast to one.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_cancelation_reason, parent, false) as TextView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val reason = list[position]
        holder.text.text = reason.description
        holder.text.setOnClickListener { mListener(reason) }
    }

    override fun getItemCount(): Int = list.size

    class ViewHolder(val text: TextView) : RecyclerView.ViewHolder(text)
}
