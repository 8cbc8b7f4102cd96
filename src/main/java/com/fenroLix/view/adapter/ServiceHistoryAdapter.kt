package com.fenroLix.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Service
import com.fenroLix.utils.UtilsFunction

import kotlinx.android.synthetic.main.item_loading.view.*
import kotlinx.android.synthetic.main.item_service_history.view.*

/**
 * The user's past services, one row each, and a paging footer after them. The listener hears
 * true for the pay button and false for a tap on the row.
 */
class ServiceHistoryAdapter(private val context: Context, private val list: ArrayList<Service>, val listener: (Service, Boolean) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TYPE_LOADING = 1
    private val TYPE_SERVICE = 2
    // The footer's spinner shows while a next page is being asked for.
    private var isLoading = false

    fun setLoading(loading: Boolean) {
        isLoading = loading
        notifyItemChanged(list.size)
    }

    override fun getItemViewType(position: Int): Int = if (position == list.size) TYPE_LOADING else TYPE_SERVICE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_LOADING) ViewHolderLoading(inflater, parent) else ViewHolderService(inflater, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolderService) holder.bindService(list[position]) else (holder as ViewHolderLoading).bindLoading()
    }

    // The footer row always follows the services.
    override fun getItemCount(): Int = list.size + 1

    inner class ViewHolderLoading(inflater: LayoutInflater, parent: ViewGroup)
        : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_loading, parent, false)) {
        fun bindLoading() {
            itemView.progressLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
            itemView.textLoading.text = if (isLoading) context.getString(R.string.loading) else ""
        }
    }

    inner class ViewHolderService(inflater: LayoutInflater, parent: ViewGroup)
        : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_service_history, parent, false)) {
        fun bindService(service: Service) {
            itemView.dateServiceHistory.text = listOfNotNull(service.date, service.time).joinToString(" ")
            itemView.originServiceHistory.text = service.address?.street ?: service.address?.name
            itemView.destinationServiceHistory.text = service.destination?.street ?: context.getString(R.string.without_destine)
            itemView.totalServiceHistory.text = if (service.currency != null && service.numericAmounts != null)
                UtilsFunction.getStringFormattedCurrency(service.currency, service.numericAmounts.numericTotal) else ""
            // As on the detail, a transaction with code 15 is not offered for payment again.
            itemView.payServiceHistory.visibility = if (service.canBePaid && service.transaction?.code != 15) View.VISIBLE else View.GONE
            itemView.payServiceHistory.setOnClickListener { listener(service, true) }
            itemView.cardServiceHistory.setOnClickListener { listener(service, false) }
        }
    }
}
