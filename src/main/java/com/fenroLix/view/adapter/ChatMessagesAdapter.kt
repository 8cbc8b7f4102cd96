/*
 * Binds the chat's message list, shared by reference with ChatModelView, to two row kinds chosen
 * by message type. Each row's root LinearLayout is aligned by sender; AudioViewHolder then handles
 * playback, download and upload state, while TextViewHolder fills text, time and delivery icon.
 * The caller must notify it after changing the shared list.
 */
package com.fenroLix.view.adapter

import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.MessageReceived
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.chat.ChatModelView

/**
 * Rows of the chat: the customer's own messages at the end side, the driver's at the start. Audio
 * messages use AudioViewHolder; text and position messages a text row (a position opens a map).
 */
class ChatMessagesAdapter(private val list: ArrayList<MessageReceived>, val modelView: ChatModelView)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TYPE_TEXT = 1
    private val TYPE_AUDIO = 2

    /**
     * Only audio gets the audio row; every other type, position included, uses the text row.
     */
    override fun getItemViewType(position: Int): Int =
        if (list[position].type == ChatModelView.TYPE_AUDIO) TYPE_AUDIO else TYPE_TEXT

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_AUDIO) {
            AudioViewHolder(inflater.inflate(R.layout.item_chat_audio, parent, false), modelView)
        } else {
            TextViewHolder(inflater.inflate(R.layout.item_chat_message, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Both row layouts need a LinearLayout root, or the cast below throws.
        val message = list[position]
        (holder.itemView as LinearLayout).gravity =
            if (message.from == ChatModelView.FROM_CUSTOMER) Gravity.END else Gravity.START
        if (holder is AudioViewHolder) bindAudio(holder, message) else (holder as TextViewHolder).bind(message)
    }

    override fun getItemCount(): Int = list.size

    private fun bindAudio(holder: AudioViewHolder, message: MessageReceived) {
        // Rows are recycled, so playback left from the message bound here before is stopped first.
        holder.onStopAudio()
        holder.bindAudio(message)
        // A recorded audio plays from its own file.
        message.file?.let { holder.file = it }
        holder.setOnPlay()
        // A message still marked upload restarts its upload when bound; the model's uploading set
        // keeps a rebind from starting a second request.
        if (message.upload) upload(holder, message)
        holder.play?.setOnClickListener {
            val url = message.body?.url
            // Order matters: a running transfer ignores the tap, a pending upload retries, a
            // missing local file is downloaded first, and only then does the tap toggle play and
            // pause. Example: a driver audio not yet on disk with a url downloads on the first tap
            // and plays on a later one.
            when {
                holder.uploader || holder.downloader -> {}
                message.upload -> upload(holder, message)
                holder.file?.exists() != true -> if (url != null) {
                    holder.downloader = true
                    holder.downLoadFile(url)
                }
                holder.playing -> holder.onPauseAudio()
                else -> {
                    if (holder.stopPlayer) holder.initializeMediaPlayer()
                    holder.onPlayAudio()
                }
            }
        }
    }

    private fun upload(holder: AudioViewHolder, message: MessageReceived) {
        // uploader is set even when the model already runs this upload, so taps on play are
        // ignored while it runs.
        holder.uploader = true
        if (!modelView.isUploading(message)) holder.uploadFile {}
    }

    class TextViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(message: MessageReceived) {
            val text = itemView.findViewById<TextView>(R.id.text_message)
            val lat = message.body?.lat
            val lon = message.body?.lon
            // A position missing either coordinate falls to the other branch and shows the body
            // text.
            if (message.type == ChatModelView.TYPE_POSITION && lat != null && lon != null) {
                text.text = itemView.context.getString(R.string.chat_position)
                itemView.setOnClickListener { UtilsFunction.openLocationExternal(itemView.context, lat, lon) }
            } else {
                text.text = message.body?.text
                // Clearing the listener keeps a recycled row from opening a previous message's
                // map.
                itemView.setOnClickListener(null)
            }
            itemView.findViewById<TextView>(R.id.text_time).text = UtilsFunction.getTimeStamChat(message.timestamp)
            // Own messages: clock until the server acks, then sent or read.
            val status = itemView.findViewById<ImageView>(R.id.image_status)
            status.visibility = if (message.from == ChatModelView.FROM_CUSTOMER) View.VISIBLE else View.GONE
            // A null status means no ack yet; any status other than read shows the sent icon.
            status.setImageResource(when (message.status) {
                null -> R.drawable.ic_clock
                ChatModelView.STATUS_READ -> R.drawable.ic_message_readed
                else -> R.drawable.ic_message
            })
        }
    }
}
