/*
 * Keeps one WebSocket chat connection and turns incoming JSON frames into MessageChat events on
 * chatLiveData. connectWebSocket builds a client whose callbacks run on the client's thread.
 * onOpen asks for history, and onMessage hands the text to processMessage, which picks a model by
 * the "event" field and posts it through deliver to the main thread. The send methods write only
 * while isConnected is true and the connection is open; otherwise they drop the frame silently.
 * When saveArray is true, messages, acks and status updates are also appended to array.
 */
package com.fenroLix.apijson

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.fenroLix.datamodel.AckChat
import com.fenroLix.datamodel.HistoryChat
import com.fenroLix.datamodel.MessageChat
import com.fenroLix.datamodel.MessageReceived
import com.fenroLix.datamodel.NewStatusService
import com.fenroLix.datamodel.WritingReceived
import com.fenroLix.utils.ChatUtils
import com.google.gson.Gson
import java.net.URI
import java.net.URISyntaxException
import java.util.UUID
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject

class ChatSocket {

    /**
     * Observers receive each event in the order it was posted, and the LiveData keeps only the
     * last one.
     */
    val chatLiveData: MutableLiveData<MessageChat> = MutableLiveData()
    private val main = Handler(Looper.getMainLooper())

    /** Hands event to the screen on the main thread: one post per event, so none is lost and they keep their order. */
    private fun deliver(event: MessageChat) {
        main.post { chatLiveData.value = event }
    }

    /**
     * Written on the client's thread in onOpen and onClose, and read by the send methods on the
     * caller's thread.
     */
    var isConnected = false
    private var mWebSocketClient: WebSocketClient? = null
    /** Set by close(); read on the client's thread when the socket opens. */
    @Volatile private var closeRequested = false
var saveArray = false
    /**
     * Appended to only while saveArray is true. Nothing in this class clears it.
     */
    val array = arrayListOf<MessageChat>()
    fun connectWebSocket(uris: String) {
        var uri: URI
        try {
            // For a malformed string, the method prints the error and returns without creating a
            // client, so mWebSocketClient keeps its previous value.
            uri = URI (uris)
        } catch (e: URISyntaxException) {
            e.printStackTrace()
            return
        }

        // These callbacks run on the client's own thread, which is why every update goes through deliver.
        mWebSocketClient = object : WebSocketClient(uri) {
            override fun onOpen(serverHandshake: ServerHandshake) {
                println("++ Websocket  Opened")
                // A close() before the TCP connect ended did nothing in the client: close now.
                if (closeRequested) {
                    // Calls the client's own close, which leads to onClose and status 4 without
                    // ever setting isConnected.
                    close()
                    return
                }
                isConnected = true
                // Asks for history with an empty message number as soon as the connection opens.
                getHistory("")


            }

            override fun onMessage(message: String) {
                println("Websocket onMessage$message")
                processMessage(message)

            }

            override fun onClose(code: Int, reason: String, remote: Boolean) {
                println("Websocket Closed $reason")
                isConnected = false
                // status 4 tells observers that the socket has closed
                val service = NewStatusService(4, "service-status-updated", "")
                deliver(service)
            }

            override fun onError(e: Exception) {
                println("Websocket Error " + e.message)
            }
        }
        // connect returns at once. The handshake runs on the client's thread, and onOpen follows
        // later.
        mWebSocketClient?.connect()

    }


    /**
     * Returns the same chatLiveData every time. Because deliver posts to the main thread, its
     * value has not changed yet when this method returns. Frames with no "event" field, "ping"
     * frames and unknown events produce nothing.
     */
    internal fun processMessage(s: String): LiveData<MessageChat> {
        val jObject = JSONObject(s)
        if (jObject.has("event")) {
            val type = jObject.get( "event")
            Log.i("Websocket", "type$type")
            when (type) {
                "ping" ->{}
                "message" ->
                    if (jObject.has( "type")) {
                        val messageReceived = Gson().fromJson<MessageReceived>(
                                s, MessageReceived::class.java)


                            deliver(messageReceived)
                        // Each received message is acked with its serverMessageId right after it
                        // is posted.
                        mWebSocketClient?.send( ChatUtils.sendAck (messageReceived.serverMessageId))

                        if (saveArray){
                            Log.d("++SAVE ARRRA" , "Message$messageReceived")
                            array.add(messageReceived)
                        }
                    }
                "writing" -> {
                    val writing = Gson().fromJson<WritingReceived>( s, WritingReceived::class.java)

                    deliver(writing)
                }
                "ack" -> {
                    Log.i("+ Websocket" , "postValue$type")
                    val ack = Gson().fromJson<AckChat>( s, AckChat::class.java)

                    deliver(ack)

                    if (saveArray){
                        Log.d("++SAVE ARRRA " , "ACK$ack")
                        array.add(ack)
                    }
                }

                "history-page" -> {
                    val history = Gson().fromJson<HistoryChat>( s, HistoryChat::class.java)

                    deliver(history)
                }
                "service-status-updated" -> {

                    val status = Gson().fromJson<NewStatusService>(
                            s, NewStatusService::class.java)

                    deliver(status)

                    if (saveArray){
                        array.add(status)
                    }

                }

            }
        }
        return chatLiveData
    }

    fun getHistory(messageNumber: String) {
        if (isConnected){
            // Checks both the flag and the live connection state, because isConnected changes only
            // in the callbacks and can lag behind a connection that has already dropped.
            if (mWebSocketClient?.connection!=null && mWebSocketClient!!.connection.isOpen)
                mWebSocketClient?.send( ChatUtils.getHistory (messageNumber))
        }
    }

    fun sendMessage (text: String, uuid: UUID){
        if (isConnected){
            if (mWebSocketClient?.connection!=null && mWebSocketClient!!.connection.isOpen)
                mWebSocketClient?.send( ChatUtils.sendMessage (text, uuid))
        }
    }

    fun sendLocation (lat: String, long: String, uuid: UUID){
        if (isConnected){
            if (mWebSocketClient?.connection!=null && mWebSocketClient!!.connection.isOpen)
                mWebSocketClient?.send( ChatUtils.sendLocation (lat,long, uuid))
        }
    }

    fun sendAudio (token: String, duration: Int, uuid: UUID){
        if (isConnected){
            if (mWebSocketClient?.connection!=null && mWebSocketClient!!.connection.isOpen)
                mWebSocketClient?.send( ChatUtils.sendAudio (token,duration, uuid))
        }
    }

    fun sendWritingEvent() {
        if (isConnected){
            if (mWebSocketClient?.connection!=null && mWebSocketClient!!.connection.isOpen)
                mWebSocketClient?.send( ChatUtils.wrinting ())
        }
    }

    fun senOnlineEvent() {
        if (isConnected){
            if (mWebSocketClient?.connection!=null && mWebSocketClient!!.connection.isOpen)
                mWebSocketClient?.send( ChatUtils.onLine ())
        }
    }

    fun sendAck(id: String) {
        if (isConnected){
            if (mWebSocketClient?.connection!=null && mWebSocketClient!!.connection.isOpen)
                mWebSocketClient?.send( ChatUtils.sendAck (id))
        }
    }

    /**
     * Also closes a socket whose connect or handshake is still running: the client ignores close
     * until its TCP connect ends, so onOpen closes such a socket. The close completes later in
     * onClose, which clears isConnected and posts status 4.
     */
    fun close(){
        // The flag is set before calling close, so an onOpen that runs at the same time still sees
        // it and closes the socket.
        closeRequested = true
        mWebSocketClient?.close()
    }


}
