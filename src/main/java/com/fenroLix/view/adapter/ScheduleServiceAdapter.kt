package com.fenroLix.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Service

import kotlinx.android.synthetic.main.item_loading.view.*
import kotlinx.android.synthetic.main.item_service_schedule.view.*

/**
 * The user's scheduled services, one row each, and a loading footer after them. The listener
 * hears click type 1 for the cancel button and 2 for a tap on the row.
 */
class ScheduleServiceAdapter(private val context: Context, private val list: ArrayList<Service>, val listener: (Service, Int) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TYPE_LOADING = 1
    private val TYPE_SERVICE = 2
    // The list is being asked for when the screen opens.
    private var isLoading = true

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
        : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_service_schedule, parent, false)) {
        fun bindService(service: Service) {
            itemView.dateServiceSchedule.text = listOfNotNull(service.schedule?.date, service.schedule?.time).joinToString(" ")
            itemView.originServiceSchedule.text = service.address?.street ?: service.address?.name
            itemView.destinationServiceSchedule.text = service.destination?.street ?: context.getString(R.string.without_destine)
            itemView.cancelServiceSchedule.setOnClickListener { listener(service, 1) }
            itemView.cardServiceSchedule.setOnClickListener { listener(service, 2) }
        }
    }
}
