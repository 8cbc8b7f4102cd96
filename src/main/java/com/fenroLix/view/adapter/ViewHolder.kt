/*
 * Holds a row inflated from item_helpitem_movement and finds its two text views and image view
 * once, at construction, so whoever binds the row sets them through these fields.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R

class ViewHolder (inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.item_helpitem_movement, parent, false)) {
        internal val textName = itemView.findViewById<TextView>(R.id.textNameHelpMovement)!!
        internal val textDescrip = itemView.findViewById<TextView>(R.id.textExplanationHelp)!!
        internal val image = itemView.findViewById<ImageView>(R.id.imageHelpMovement)!!
    }
