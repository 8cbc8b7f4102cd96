/*
 * Renders a list of Client rows in a RecyclerView and reports taps through mListener as the tapped
 * client plus a flag: true from the delete button, false from the row itself. The delete
 * constructor flag puts the whole list in one mode. In delete mode the delete button shows and the
 * row is disabled; otherwise the button is hidden and the row is enabled. Every bind reassigns
 * listeners, texts, visibility and image, so a recycled row keeps nothing from the client it
 * showed before.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.GenericTransitionOptions
import com.bumptech.glide.Glide
import com.fenroLix.R
import com.fenroLix.datamodel.Client

import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.show
import java.util.ArrayList

class UsersListAdapter (
    private val delete: Boolean,
    private val list: ArrayList<Client>,
    val mListener: (Client, Boolean) -> Unit
    ) :
RecyclerView.Adapter<UsersListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context), parent)


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bindHolderViewUser(list[position])
    }

    override fun getItemCount(): Int = list.size

    /**
     * Inner class so each holder can read the adapter's delete flag and mListener while binding.
     */
    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.item_users_list, parent, false)) {

        fun bindHolderViewUser(client: Client) {
        // Both listeners capture this bind's client, which replaces the previous row's listener
        // when the view is recycled.
        itemView.findViewById<ImageButton>(R.id.btn_delete_user).setOnClickListener { mListener(client, true) }
        itemView.findViewById<RelativeLayout>(R.id.click_user).setOnClickListener { mListener(client, false) }

            // Both branches are needed because a recycled row may still show the marker from an
            // earlier selected client.
            if (client.selected) itemView.findViewById<View>(R.id.select_profile).show()
            else itemView.findViewById<View>(R.id.select_profile).hide()

        // A null name or phone shows the not-available string instead of leaving the previous
        // row's text.
        itemView.findViewById<TextView>(R.id.text_name).text = client.name ?: itemView.context.getText(R.string.not_abailable_info)
        itemView.findViewById<TextView>(R.id.text_number).text = client.phone ?: itemView.context.getText(R.string.not_abailable_info)

        // Disabling the row stops its click listener from firing, so in delete mode only the
        // delete button calls mListener.
        if (delete) {
            itemView.findViewById<View>(R.id.btn_delete_user).show()
            itemView.findViewById<RelativeLayout>(R.id.click_user).isEnabled = false
        } else {
            itemView.findViewById<View>(R.id.btn_delete_user).hide()
            itemView.findViewById<RelativeLayout>(R.id.click_user).isEnabled = true
        }

        // The employee block is filled only for clients with an employee and hidden otherwise,
        // again resetting any recycled state.
        if (client.employee!=null){
            itemView.findViewById<View>(R.id.linear_if_employee).show()
            itemView.findViewById<TextView>(R.id.text_name_employee).text = client.employee?.name
            itemView.findViewById<TextView>(R.id.title_text_name_employee).text = itemView.context.getString(R.string.employee)+":"
        }else itemView.findViewById<View>(R.id.linear_if_employee).hide()

        // The avatar fades in, and the blank portrait shows while it loads and also if the load
        // fails.
        Glide.with(itemView.context)
            .load(client.avatar)
            .transition(GenericTransitionOptions.with(android.R.anim.fade_in))
            .placeholder(R.drawable.com_facebook_profile_picture_blank_portrait)
            .error(R.drawable.com_facebook_profile_picture_blank_portrait)
            .into(itemView.findViewById<ImageView>(R.id.img_profile))

        }
    }

}
