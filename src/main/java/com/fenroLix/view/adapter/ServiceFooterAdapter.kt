/*
 * Base adapter for service lists with one extra row at the end. Positions 0 to size-1 map to the
 * list and position size to the footer, so the count is always one more than the list. Subclasses
 * supply only the service holder, and setLoading toggles the footer's spinner and label by
 * refreshing that last row.
 */
package com.fenroLix.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Service

import kotlinx.android.synthetic.main.item_loading.view.*

/**
 * Services, one row each, and a loading footer after them whose spinner shows while isLoading.
 * Subclasses make the service rows.
 */
abstract class ServiceFooterAdapter(protected val context: Context, private val list: ArrayList<Service>, private var isLoading: Boolean)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TYPE_LOADING = 1
    private val TYPE_SERVICE = 2

    fun setLoading(loading: Boolean) {
        isLoading = loading
        // Only the footer at index list.size is refreshed; callers that change the list must
        // notify those rows themselves.
        notifyItemChanged(list.size)
    }

    abstract fun createServiceHolder(inflater: LayoutInflater, parent: ViewGroup): ServiceHolder

    // Example: with three services, positions 0 to 2 are service rows and position 3 is the
    // footer.
    override fun getItemViewType(position: Int): Int = if (position == list.size) TYPE_LOADING else TYPE_SERVICE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_LOADING) ViewHolderLoading(inflater, parent) else createServiceHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ServiceHolder) holder.bindService(list[position]) else (holder as ViewHolderLoading).bindLoading()
    }

    // The footer row always follows the services.
    override fun getItemCount(): Int = list.size + 1

    abstract inner class ServiceHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bindService(service: Service)
    }

    inner class ViewHolderLoading(inflater: LayoutInflater, parent: ViewGroup)
        : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_loading, parent, false)) {
        fun bindLoading() {
            itemView.progressLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
            // With loading off the spinner is gone and the label empty, leaving a blank footer row
            // in place.
            itemView.textLoading.text = if (isLoading) context.getString(R.string.loading) else ""
        }
    }
}
