/*
 * Lists messages followed by one extra row that is always last, a loading row showing a spinner
 * and text while isLoading is true and blank otherwise. Items use two view types: getItemViewType
 * picks one by position, onCreateViewHolder builds the matching holder, and onBindViewHolder casts
 * to it. Unread messages are shown bold with one icon, read ones plain with another. A tap reports
 * the message with false and a long press with true.
 */
package com.fenroLix.view.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Messages
import com.fenroLix.utils.UtilsFunction

import java.text.DateFormat
import java.util.ArrayList

import kotlinx.android.synthetic.main.item_loading.view.*
import kotlinx.android.synthetic.main.item_messages_list.view.*

class MessagesAdapter(private var list: ArrayList<Messages>, val listener: (Messages, Boolean) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TYPE_LOADING = 1
    private val TYPE_MESSAGE = 2
    // This flag is read only when the loading row is bound, so a change shows only after that row
    // is rebound.
    var isLoading = true

    override fun getItemViewType(position: Int): Int {
        // The count is list size plus one. With 3 messages, positions 0 to 2 are messages and 3 is
        // loading; an empty list gives one row, the loading row at 0.
        return if (list.size == 0 || position == list.size) {
            TYPE_LOADING
        } else {
            TYPE_MESSAGE
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_LOADING -> {
                val inflater = LayoutInflater.from(parent.context)
                ViewHolderLoading(inflater, parent)
            }
            TYPE_MESSAGE -> {
                val inflater = LayoutInflater.from(parent.context)
                ViewHolderMessage(inflater, parent)
            }
            else -> {
                val inflater = LayoutInflater.from(parent.context)
                ViewHolderMessage(inflater, parent)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view_type = holder.itemViewType
        if (view_type == TYPE_LOADING) {
            (holder as ViewHolderLoading).bindHolderLoading()
        } else if (view_type == TYPE_MESSAGE) {
            // Message rows never sit at position list.size, so this index is always within the
            // list.
            val messages = list.get(position)
            (holder as ViewHolderMessage).initData(messages)
        }
    }

    override fun getItemCount(): Int {
        return list.size + 1
    }

    // No change notification is sent here; the rows on screen stay stale until a notify call is
    // made elsewhere.
    fun clear() {
        list.clear()
    }

    inner class ViewHolderLoading(inflater: LayoutInflater, parent: ViewGroup)
        : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_loading, parent, false)) {
        fun bindHolderLoading() {
            if (!isLoading) {
                itemView.progressLoading.visibility = View.GONE
                itemView.textLoading.text = ""
            } else {
                itemView.progressLoading.visibility = View.VISIBLE
                itemView.textLoading.text = itemView.context.getString(R.string.loading)
            }
        }
    }


    inner class ViewHolderMessage(inflater: LayoutInflater, parent: ViewGroup)
        : RecyclerView.ViewHolder(inflater.inflate(R.layout.item_messages_list, parent, false)) {

        fun initData(message: Messages) {
            itemView.text_message.text = message.subject ?: ""
            // A missing date falls back to "00/00/0000" before formatting, and a missing time
            // falls back to "0:00".
            itemView.date_message.text = "${UtilsFunction.getDateFormat(message.date ?: "00/00/0000", DateFormat.MEDIUM)} ${message.time ?: "0:00"}"
            if (message.readed) {
                itemView.text_message.typeface = Typeface.DEFAULT
                itemView.icon_message.setImageResource(R.drawable.ic_message_readed)
            } else {
                itemView.text_message.typeface = Typeface.DEFAULT_BOLD
                itemView.icon_message.setImageResource(R.drawable.ic_message)
            }
            itemView.click_message.setOnClickListener { listener(message, false) }
            // Returning true consumes the long press, so the click listener does not also report
            // the same gesture.
            itemView.click_message.setOnLongClickListener {
                listener(message, true)
                true
            }
        }
    }
}
