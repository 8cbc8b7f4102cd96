/*
 * Holds one service's chat state for the chat screen: the socket, the ordered message list and
 * paging and upload bookkeeping. The activity feeds socket events to onHistory, onMessage and
 * onAck and uses their results to refresh rows. Text and locations are added to the list before
 * being sent, while audio is added first and sent only after its file upload succeeds. The socket
 * is closed when the ViewModel is cleared.
 */
package com.fenroLix.view.chat

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ChatSocket
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.AckChat
import com.fenroLix.datamodel.HistoryChat
import com.fenroLix.datamodel.MessageReceived
import com.fenroLix.datamodel.ResponseAudioChat
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.datamodel.Service
import com.fenroLix.view.adapter.AudioViewHolder
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.joda.time.DateTime
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Chat with the driver of one service (the "service_application" extra). Owns the socket and the
 * messages shown, oldest first, so both outlive the activity.
 */
class ChatModelView : ViewModel() {

    /**
     * Set once from the extras; its id is used for audio uploads and the recording folder.
     */
    var service: Service? = null
    /**
     * A new quick reply for the screen to add; set back to null after it is used.
     */
    val newReplyFast = MutableLiveData<String>()
    val chatSocket = ChatSocket()
    /**
     * Shared by reference with the adapter, so every change here must be followed by an adapter
     * notify on the main thread.
     */
    val messages = arrayListOf<MessageReceived>()

    /** Token of the older history page; null when the oldest page is shown. */
    var nextToken: String? = null
    /**
     * True while an older page is requested; onHistory reads it to tell an older page from the
     * newest.
     */
    private var loadingOlder = false
    /**
     * Client ids of audios whose upload is running, so a rebound row does not start a second
     * upload.
     */
    private val uploading = mutableSetOf<String>()

    fun initExtras(extras: Bundle?) {
        // A second call after recreation keeps the existing service and socket.
        if (service != null) return
        service = extras?.getParcelable("service_application")
        // With no chat url the socket is never connected.
        service?.chat?.url?.let { chatSocket.connectWebSocket(it) }
    }

    fun loadOlder() {
        // Nothing happens once the oldest page is reached or while a request is pending.
        val token = nextToken ?: return
        if (loadingOlder) return
        loadingOlder = true
        chatSocket.getHistory(token)
    }

    /**
     * The newest page (asked for when the socket opens) replaces the list, an older one goes before
     * it. Driver messages of the page not yet read are acked. Returns true for an older page.
     */
    fun onHistory(history: HistoryChat): Boolean {
        val older = loadingOlder
        val page = history.messages.orEmpty()
        if (!older) messages.clear()
        // Inserting at 0 puts the page before what is shown; for the newest page the list was just
        // cleared, so the page becomes the list. Example: with 30 shown and an older page of 20,
        // the old first message moves to index 20.
        messages.addAll(0, page)
        nextToken = history.nextToken
        loadingOlder = false
        // Messages without a server id cannot be acked and are skipped.
        page.filter { it.from != FROM_CUSTOMER && it.status != STATUS_READ }
            .forEach { message -> message.serverMessageId?.let { chatSocket.sendAck(it) } }
        return older
    }

    /** Adds a received message unless it is already shown; true when added. */
    fun onMessage(message: MessageReceived): Boolean {
        // Only server ids are compared, so a message without one is always added.
        if (messages.any { it.serverMessageId != null && it.serverMessageId == message.serverMessageId }) return false
        return messages.add(message)
    }

    /** Sets the status of the acked message; its position, or -1. */
    fun onAck(ack: AckChat): Int {
        val position = messages.indexOfFirst { it.clientMessageId == ack.clientMessageId }
        if (position >= 0) messages[position].status = ack.status
        return position
    }

    fun sendText(text: String) {
        // The random UUID is both the local client id and the id sent, so the later ack finds this
        // message.
        val uuid = UUID.randomUUID()
        messages.add(MessageReceived(uuid.toString(), text, FROM_CUSTOMER, now()))
        chatSocket.sendMessage(text, uuid)
    }

    fun sendLocation(lat: Double, lon: Double) {
        val uuid = UUID.randomUUID()
        messages.add(MessageReceived(uuid.toString(), lat.toString(), lon.toString(), FROM_CUSTOMER, now()))
        chatSocket.sendLocation(lat.toString(), lon.toString(), uuid)
    }

    /** A recorded audio: shown at once, uploaded by its row (upload = true), then sent. */
    fun addAudio(file: File, durationMs: Int) {
        // upload = true makes the adapter start the upload when the row is bound; the socket send
        // waits until that upload succeeds.
        messages.add(MessageReceived(UUID.randomUUID().toString(), durationMs, FROM_CUSTOMER, now(), file, true))
    }

    fun isUploading(message: MessageReceived) = uploading.contains(message.clientMessageId)

    /**
     * GET /chat/audio/{id}/upload_url, POST of the file with the form fields it gives, then the
     * audio message with its token over the socket. The callback runs on the main thread.
     */
    fun getUrlAudioChat(holder: AudioViewHolder, callback: (Boolean, String) -> Unit) {
        // Nothing starts without a bound message and a file from the message or the holder.
        val message = holder.message ?: return
        val file = message.file ?: holder.file ?: return
        uploading.add(message.clientMessageId)
        // Every ending path goes through done, so the id leaves the uploading set on success and
        // on each failure.
        val done: (Boolean, String) -> Unit = { value, text ->
            uploading.remove(message.clientMessageId)
            callback(value, text)
        }
        ApiServiceConexion.apiService?.getUrlAudioChat(service?.id ?: "")?.enqueue(object : Callback<ResponseAudioChat> {
            override fun onResponse(call: Call<ResponseAudioChat>, response: Response<ResponseAudioChat>) {
                val upload = response.body()
                // A reply without url or token counts as failure even with a successful HTTP
                // status.
                if (!response.isSuccessful || upload?.url == null || upload.token == null) {
                    done(false, ErrorUtils.validateError(response, failedConexion()))
                    return
                }
                // Missing fields fall back to an empty Fields object, and each absent value goes
                // out as an empty text part.
                val fields = upload.fields ?: ResponseAudioChat.Fields()
                val part = MultipartBody.Part.createFormData("file", file.name,
                    RequestBody.create(MediaType.parse("audio/mp4"), file))
                ApiServiceConexion.apiService?.uploadAudioChat(upload.url, text(fields.key), text(fields.storageClass),
                    text(fields.acl), text(fields.policy), text(fields.credential), text(fields.algorithm), text(fields.date),
                    text(fields.securityToken), text(fields.signature), part)?.enqueue(object : Callback<ResponseModel> {
                    override fun onResponse(call: Call<ResponseModel>, response: Response<ResponseModel>) {
                        if (response.isSuccessful) {
                            // Clearing upload before sending keeps a later bind from uploading the
                            // same audio again.
                            message.upload = false
                            // The message's own client id is reused so the server's ack matches
                            // this row.
                            chatSocket.sendAudio(upload.token, message.body?.duration_ms ?: 0, UUID.fromString(message.clientMessageId))
                            done(true, "")
                        } else {
                            done(false, ErrorUtils.validateError(response, failedConexion()))
                        }
                    }

                    override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                        done(false, failedConexion())
                    }
                })
            }

            override fun onFailure(call: Call<ResponseAudioChat>, t: Throwable) {
                done(false, failedConexion())
            }
        })
    }

    /** Streams url into file; the callback runs off the main thread. A failed download leaves no file. */
    fun downloadFileAudio(url: String, file: File?, callback: (Boolean, String) -> Unit) {
        // Runs on the IO dispatcher, so callers must switch to the main thread before touching
        // views.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = ApiServiceConexion.apiService!!.downloadAudioChat(url)
                val body = response.body()
                if (response.isSuccessful && body != null && file != null) {
                    // Both streams are closed by use, even when the copy throws.
                    file.outputStream().use { out -> body.byteStream().use { it.copyTo(out) } }
                    callback(true, "")
                } else {
                    callback(false, ErrorUtils.validateError(response, failedConexion()))
                }
            } catch (e: Throwable) {
                file?.delete()
                callback(false, failedConexion())
            }
        }
    }

    override fun onCleared() {
        chatSocket.close()
    }

    /**
     * Null values become empty text/plain parts.
     */
    private fun text(value: String?): RequestBody = RequestBody.create(MediaType.parse("text/plain"), value ?: "")

    /**
     * Falls back to a fixed text when no application context is set.
     */
    private fun failedConexion() = FenrolixApplication.context?.getString(R.string.failed_conexion) ?: "Error"

    /**
     * Timestamps are Joda ISO-8601 strings of the current local time.
     */
    private fun now() = DateTime.now().toString()

    /**
     * Wire values compared against fields of messages from the socket.
     */
    companion object {
        const val FROM_CUSTOMER = "customer"
        const val STATUS_READ = "read"
        const val TYPE_AUDIO = "audio"
        const val TYPE_POSITION = "position"
    }
}
