/*
 * Shows quick reply texts as a list in which a tap passes the reply string to listener. The
 * adapter works on the caller's own ArrayList, so addItem and removeItem change that list and
 * notify the RecyclerView of the single change.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.RepliesChat

import java.util.ArrayList

class RepliesFastAdapter(
    private val listReplies: ArrayList<RepliesChat>,
    val listener:(String)->Unit
): RecyclerView.Adapter<RepliesFastAdapter.ViewHolder>(){

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_replies_chat, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(listReplies[position].reply)
    }

    override fun getItemCount(): Int {
        return listReplies.size
    }

    fun addItem(reply:RepliesChat){
        // New replies go to the top, shifting the others down one position.
        listReplies.add(0,reply)
        notifyItemInserted(0)
    }

    fun removeItem(position: Int){
        // removeAt throws IndexOutOfBoundsException for a position outside the list.
        listReplies.removeAt(position)
        notifyItemRemoved(position)
    }

    inner class ViewHolder(val view: View): RecyclerView.ViewHolder(view){

        fun bind(message: String?){
            itemView.findViewById<TextView>(R.id.text_reply_fast).text = message
            itemView.setOnClickListener{
                // A null reply shows as blank text, and a tap on it does nothing.
                message?.let { listener(it) }
            }
        }

    }

}
