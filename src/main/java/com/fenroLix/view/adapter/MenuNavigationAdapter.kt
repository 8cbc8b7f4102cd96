/*
 * Backs the navigation menu, which starts empty and is filled one item at a time through addMenu.
 * clear empties it. Each row shows a label from a string resource, an icon, a selection marker and
 * a count badge. updateNumScheduled changes the count of the entry whose id is "reservations" and
 * refreshes only that row.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.MenuNavigation

import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.show
import java.util.ArrayList

import kotlinx.android.synthetic.main.item_navigation_view.view.*

class MenuNavigationAdapter(val mListener: (MenuNavigation) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var menuArray: ArrayList<MenuNavigation> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder.let {
            (it as ViewHolder).bindHolderView(menuArray[position])
        }
    }

    override fun getItemCount(): Int = menuArray.size

    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup)
        : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_navigation_view, parent, false)) {

        fun bindHolderView(menu: MenuNavigation) {
            // menu.name is a string resource id, so it is resolved through the context rather than
            // shown directly.
            itemView.text_item_navigation.text = itemView.context.getString(menu.name)
            itemView.image_item_navigation.setImageResource(menu.icon)
            if (menu.selected) {
                itemView.selected_item_navigation.show()
            } else {
                itemView.selected_item_navigation.hide()
            }
            // The badge is hidden only for exactly zero; any other value, negative included, is
            // shown.
            if (menu.num == 0) {
                itemView.view_num_item_navigation.hide()
            } else {
                itemView.view_num_item_navigation.show()
            }
            // The count text is written even when the badge is hidden, so it is already current if
            // the badge appears on a later bind.
            itemView.text_num_item_navigation.text = menu.num.toString()
            itemView.click_item_navigation.setOnClickListener { mListener(menu) }
        }
    }

    fun addMenu(menu: MenuNavigation) {
        menuArray.add(menu)
        // The new item is appended, so its index is the new size minus one; the third addMenu call
        // inserts at index 2.
        notifyItemInserted(menuArray.size - 1)
    }

    fun clear() {
        menuArray.clear()
        // Every position is invalidated at once, since the removed items no longer have indices to
        // report.
        notifyDataSetChanged()
    }

    fun updateNumScheduled(num: Int) {
        // Only the first entry with that id is updated. If no entry matches, nothing changes and
        // no notification is sent.
        for (i in 0 until menuArray.size) {
            if (menuArray[i].id.equals("reservations")) {
                menuArray.get(i).num = num
                notifyItemChanged(i)
                break
            }
        }
    }
}
