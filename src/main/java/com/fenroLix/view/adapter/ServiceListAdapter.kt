/*
 * Lists services, one row each, showing origin and destination streets plus an icon and label for
 * the service status. The adapter only reads serviceArray by position. onBindViewHolder hands each
 * Service to bindHolderViewService, which fills the text fields and then calls statusService with
 * the raw status code. A tap on a row's clickable area passes that row's Service to mListener.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Service
import com.fenroLix.utils.StatusService

/**
 * No method here changes serviceArray, so a caller that changes the list behind it must notify the
 * adapter itself.
 */
class ServiceListAdapter(private val serviceArray: List<Service>, val mListener: (Service) -> Unit) : RecyclerView.Adapter<ServiceListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindHolderViewService(serviceArray[position])
    }

    override fun getItemCount(): Int {
        return serviceArray.size
    }

    /**
     * Declared inner so that bind code can reach the adapter's mListener.
     */
    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.item_service_list, parent, false)) {

        fun bindHolderViewService(service: Service) = with(itemView) {
            // Only the linearLayout_click area takes the tap, not the whole row. The listener is
            // reset on each bind, so a recycled row reports its current service.
            itemView.findViewById<ConstraintLayout>(R.id.linearLayout_click).setOnClickListener {
                mListener(service)
            }

            itemView.findViewById<TextView>(R.id.title_origen).text = context.getString(R.string.origen) + ":"
            itemView.findViewById<TextView>(R.id.title_destino).text = context.getString(R.string.destino) + ":"

            // A service without an address leaves the origin field empty.
            itemView.findViewById<TextView>(R.id.text_origen).text = service.address?.street

            // The fallback text is written first on every bind, so a recycled row never keeps the
            // previous destination. When a destination exists but its street is null, the field
            // ends up empty instead of showing the fallback.
            itemView.findViewById<TextView>(R.id.text_destino).text = context.getString(R.string.without_destine)
            if(service.destination!=null) {
                itemView.findViewById<TextView>(R.id.text_destino).text = service.destination?.street
            }
            statusService(service.rawStatus)
        }


        // Shows icon and label for the raw service status code
        private fun statusService(status: Int) {
            // Status codes not listed here clear the icon and label, so a recycled row does not
            // keep the status shown by its previous service.
            when (status) {
                // Several codes share a state. Pending and processing both show searching, and
                // attended and confirmed both show on my way. The waiting and absent cases share
                // the alarm icon but have different labels.
                StatusService.STATUS_PENDING, StatusService.STATUS_PROCESING -> {
                    itemView.findViewById<ImageView>(R.id.img_state_service).setImageResource(R.drawable.ic_buscando)
                    itemView.findViewById<TextView>(R.id.text_state_service).text = itemView.context.getString(R.string.searching)
                }
                StatusService.STATUS_ATTENDED, StatusService.STATUS_CONFIRMED -> {
                    itemView.findViewById<ImageView>(R.id.img_state_service).setImageResource(R.drawable.ic_en_camino)
                    itemView.findViewById<TextView>(R.id.text_state_service).text = itemView.context.getString(R.string.on_my_way)
                }
                StatusService.STATUS_IN_PROCESS -> {
                    itemView.findViewById<ImageView>(R.id.img_state_service).setImageResource(R.drawable.ic_en_curso)
                    itemView.findViewById<TextView>(R.id.text_state_service).text = itemView.context.getString(R.string.in_progress)
                }
                StatusService.STATUS_NO_TAXI -> {
                    itemView.findViewById<ImageView>(R.id.img_state_service).setImageResource(R.drawable.ic_sin_taxi)
                    itemView.findViewById<TextView>(R.id.text_state_service).text = itemView.context.getString(R.string.without_taxi)
                }
                StatusService.STATUS_WAITING_PASSENGER -> {
                    itemView.findViewById<ImageView>(R.id.img_state_service).setImageResource(R.drawable.ic_alarm)
                    itemView.findViewById<TextView>(R.id.text_state_service).text = itemView.context.getString(R.string.waiting_passenger)
                }

                StatusService.STATUS_ABSENT_PASSENGER -> {
                    itemView.findViewById<ImageView>(R.id.img_state_service).setImageResource(R.drawable.ic_alarm)
                    itemView.findViewById<TextView>(R.id.text_state_service).text = itemView.context.getString(R.string.absent_passenger)
                }
                else -> {
                    itemView.findViewById<ImageView>(R.id.img_state_service).setImageDrawable(null)
                    itemView.findViewById<TextView>(R.id.text_state_service).text = ""
                }
            }
        }

    }
}
