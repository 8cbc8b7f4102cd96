package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Service

/**
 * Shows one row per service, in the order of serviceArray. The adapter offers no way to replace
 * the list.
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

    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.item_service_list, parent, false)) {

        fun bindHolderViewService(service: Service) = with(itemView) {
            (itemView.findViewById(R.id.linearLayout_click) as ConstraintLayout).setOnClickListener {
                mListener(service)
            }

            (itemView.findViewById(R.id.title_origen) as TextView).text = context.getString(R.string.origen) + ":"
            (itemView.findViewById(R.id.title_destino) as TextView).text = context.getString(R.string.destino) + ":"

            (itemView.findViewById(R.id.text_origen) as TextView).text = service.address?.street

            (itemView.findViewById(R.id.text_destino) as TextView).text = context.getString(R.string.without_destine)
            // The label defaults to without_destine and is replaced only when a destination
            // exists. That destination's street may still be null.
            if(service.destination!=null) {
                (itemView.findViewById(R.id.text_destino) as TextView).text = service.destination?.street
            }
            statusService(service.rawStatus)
        }


        // Shows icon and label for the raw service status code
        private fun statusService(status: Int) {
            // Status codes not listed here clear the icon and label, so a recycled row does not
            // keep the status shown by its previous service.
            when (status) {
                // Codes 1 and 2 share the searching state, and codes 3 and 6 share the on-the-way
                // state.
                1, 2 -> {
                    (itemView.findViewById(R.id.img_state_service) as ImageView).setImageResource(R.drawable.ic_buscando)
                    (itemView.findViewById(R.id.text_state_service) as TextView).text = itemView.context.getString(R.string.searching)
                }
                3, 6 -> {
                    (itemView.findViewById(R.id.img_state_service) as ImageView).setImageResource(R.drawable.ic_en_camino)
                    (itemView.findViewById(R.id.text_state_service) as TextView).text = itemView.context.getString(R.string.on_my_way)
                }
                7 -> {
                    (itemView.findViewById(R.id.img_state_service) as ImageView).setImageResource(R.drawable.ic_en_curso)
                    (itemView.findViewById(R.id.text_state_service) as TextView).text = itemView.context.getString(R.string.in_progress)
                }
                9 -> {
                    (itemView.findViewById(R.id.img_state_service) as ImageView).setImageResource(R.drawable.ic_sin_taxi)
                    (itemView.findViewById(R.id.text_state_service) as TextView).text = itemView.context.getString(R.string.without_taxi)
                }
                // Codes 10 and 11 share the alarm icon but get different labels.
                10 -> {
                    (itemView.findViewById(R.id.img_state_service) as ImageView).setImageResource(R.drawable.ic_alarm)
                    (itemView.findViewById(R.id.text_state_service) as TextView).text = itemView.context.getString(R.string.waiting_passenger)
                }

                11 -> {
                    (itemView.findViewById(R.id.img_state_service) as ImageView).setImageResource(R.drawable.ic_alarm)
                    (itemView.findViewById(R.id.text_state_service) as TextView).text = itemView.context.getString(R.string.absent_passenger)
                }
                else -> {
                    (itemView.findViewById(R.id.img_state_service) as ImageView).setImageDrawable(null)
                    (itemView.findViewById(R.id.text_state_service) as TextView).text = ""
                }
            }
        }

    }
}
