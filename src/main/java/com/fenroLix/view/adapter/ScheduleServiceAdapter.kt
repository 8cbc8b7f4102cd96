/*
 * Supplies the service rows of ServiceFooterAdapter for scheduled trips: date and time, origin,
 * destination and two click targets. The footer row and its loading flag come from the base class,
 * started here with the spinner showing.
 */
package com.fenroLix.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import com.fenroLix.R
import com.fenroLix.datamodel.Service

import kotlinx.android.synthetic.main.item_service_schedule.view.*

/**
 * The user's scheduled services, one row each, and a loading footer after them (loading from the start: the list
 * is being asked for when the screen opens). The listener
 * hears click type 1 for the cancel button and 2 for a tap on the row.
 */
class ScheduleServiceAdapter(context: Context, list: ArrayList<Service>, val listener: (Service, Int) -> Unit)
    : ServiceFooterAdapter(context, list, true) {

    override fun createServiceHolder(inflater: LayoutInflater, parent: ViewGroup) = ViewHolderService(inflater, parent)

    inner class ViewHolderService(inflater: LayoutInflater, parent: ViewGroup)
        : ServiceHolder(inflater.inflate(R.layout.item_service_schedule, parent, false)) {
        override fun bindService(service: Service) {
            // Null parts are dropped before joining, so only a date gives just the date and
            // neither gives empty text.
            itemView.dateServiceSchedule.text = listOfNotNull(service.schedule?.date, service.schedule?.time).joinToString(" ")
            // Origin prefers the street and falls back to the address name; with no address the
            // text is empty.
            itemView.originServiceSchedule.text = service.address?.street ?: service.address?.name
            itemView.destinationServiceSchedule.text = service.destination?.street ?: context.getString(R.string.without_destine)
            itemView.cancelServiceSchedule.setOnClickListener { listener(service, 1) }
            itemView.cardServiceSchedule.setOnClickListener { listener(service, 2) }
        }
    }
}
