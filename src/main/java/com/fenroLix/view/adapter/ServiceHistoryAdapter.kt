/*
 * Supplies ServiceFooterAdapter's service rows for past trips: date and time, origin, destination,
 * the formatted total and a pay button. The footer starts with its spinner hidden and is switched
 * through setLoading.
 */
package com.fenroLix.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.fenroLix.R
import com.fenroLix.datamodel.Service
import com.fenroLix.utils.UtilsFunction

import kotlinx.android.synthetic.main.item_service_history.view.*

/**
 * The user's past services, one row each, and a paging footer after them, whose spinner shows while a next page
 * is being asked for. The listener hears true for the pay button and false for a tap on the row.
 */
class ServiceHistoryAdapter(context: Context, list: ArrayList<Service>, val listener: (Service, Boolean) -> Unit)
    : ServiceFooterAdapter(context, list, false) {

    override fun createServiceHolder(inflater: LayoutInflater, parent: ViewGroup) = ViewHolderService(inflater, parent)

    inner class ViewHolderService(inflater: LayoutInflater, parent: ViewGroup)
        : ServiceHolder(inflater.inflate(R.layout.item_service_history, parent, false)) {
        override fun bindService(service: Service) {
            // Date and time are joined with a space, dropping whichever is null.
            itemView.dateServiceHistory.text = listOfNotNull(service.date, service.time).joinToString(" ")
            itemView.originServiceHistory.text = service.address?.street ?: service.address?.name
            itemView.destinationServiceHistory.text = service.destination?.street ?: context.getString(R.string.without_destine)
            // The total shows only when both currency and amounts are present; otherwise the text
            // is cleared so a recycled row keeps no old amount.
            itemView.totalServiceHistory.text = if (service.currency != null && service.numericAmounts != null)
                UtilsFunction.getStringFormattedCurrency(service.currency, service.numericAmounts.numericTotal) else ""
            // As on the detail, a transaction with code 15 is not offered for payment again.
            itemView.payServiceHistory.visibility = if (service.canBePaid && service.transaction?.code != 15) View.VISIBLE else View.GONE
            itemView.payServiceHistory.setOnClickListener { listener(service, true) }
            itemView.cardServiceHistory.setOnClickListener { listener(service, false) }
        }
    }
}
