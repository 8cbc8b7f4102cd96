/*
 * Binds each MetaType entry to a row with its name, description and an icon loaded by Picasso from
 * iconUrl. The default money drawable is shown while the image loads, when loading fails, and when
 * there is no URL.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.MetaType
import com.squareup.picasso.Picasso

import java.util.ArrayList

class HelpItemAdapter(private val helpMovement: ArrayList<MetaType>) : RecyclerView.Adapter<ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.apply {
            textName.text = helpMovement[position].name
            textDescrip.text = helpMovement[position].description
            // A recycled row drops the former item's icon and its pending load first.
            Picasso.get().cancelRequest(image)
            // The default is set before any load, so a null or empty iconUrl leaves it in place.
            // The !! below cannot fail because let runs only for a non-null URL.
            image.setImageResource(R.drawable.ic_movement_money)
            helpMovement[position].iconUrl?.let {
                if (it.isNotEmpty())
                    Picasso.get().load(helpMovement[position].iconUrl!!)
                        .error(R.drawable.ic_movement_money)
                        .into(image)
            }
        }
    }

    override fun getItemCount(): Int {
        return helpMovement.size
    }
}
