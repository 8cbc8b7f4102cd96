/*
 * Runs the chat screen on top of ChatModelView, which keeps the socket and message list across
 * configuration changes. Socket events reach onChatEvent through chatLiveData; the model updates
 * its list, then the adapter is told which rows changed and the list scrolls. Outgoing text, quick
 * replies, locations and recordings go into the model first and are then shown at the list's end.
 * onStart and onStop switch the socket between live delivery and buffering, so events that arrive
 * while hidden are replayed in order.
 */
package com.fenroLix.view.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.AckChat
import com.fenroLix.datamodel.HistoryChat
import com.fenroLix.datamodel.MessageChat
import com.fenroLix.datamodel.MessageReceived
import com.fenroLix.datamodel.NewStatusService
import com.fenroLix.datamodel.RepliesChat
import com.fenroLix.datamodel.WritingReceived
import com.fenroLix.utils.ChatSingleton
import com.fenroLix.utils.FileUtils
import com.fenroLix.utils.INTENTREQUEST
import com.fenroLix.utils.PermissionUtil
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.fenroLix.view.adapter.ChatMessagesAdapter
import com.fenroLix.view.adapter.RepliesFastAdapter
import java.util.UUID
import kotlinx.android.synthetic.main.activity_chat_list.*

/*
Chat with the driver of the service given as extra "service_application" (a Service)
 */
class ChatListActivity : AppCompatActivity() {

    private lateinit var modelView: ChatModelView
    private lateinit var adapter: ChatMessagesAdapter
    private lateinit var repliesAdapter: RepliesFastAdapter
    // The same list object the replies adapter shows; it is saved after each add or swipe so
    // stored quick replies match the screen.
    private lateinit var replies: ArrayList<RepliesChat>

    // Non-null only while recording; toggleRecord uses it to tell a start press from a stop press.
    private var recorder: MediaRecorder? = null
    // Start time of the current recording, used for its duration in milliseconds.
    private var recordStart = 0L
    // Time the last writing event was sent, for the 3 s throttle.
    private var lastWriting = 0L
    private val handler = Handler(Looper.getMainLooper())
    // Clears the writing subtitle; posted after each writing event and run early when a message
    // arrives.
    private val clearWriting = Runnable { supportActionBar?.subtitle = null }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_list)
        // The ViewModel outlives rotation and initExtras returns early once a service is set, so
        // the socket connects only once.
        modelView = ViewModelProvider(this)[ChatModelView::class.java]
        modelView.initExtras(intent.extras)

        setSupportActionBar(toolbarChat)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = modelView.service?.taxi?.name ?: getString(R.string.chat_title)

        initMessages()
        initRepliesFast()

        buttonSend.setOnClickListener {
            // Blank or whitespace-only input sends nothing and leaves the field unchanged.
            val text = editMessage.text.toString().trim()
            if (text.isNotEmpty()) {
                sendText(text)
                editMessage.setText("")
            }
        }
        // At most one writing event every 3 s while typing.
        editMessage.doAfterTextChanged {
            if (!it.isNullOrEmpty() && System.currentTimeMillis() - lastWriting > WRITING_INTERVAL) {
                lastWriting = System.currentTimeMillis()
                modelView.chatSocket.sendWritingEvent()
            }
        }
        buttonLocation.setOnClickListener {
            withPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION) { openMyUbication() }
        }
        buttonRecord.setOnClickListener {
            withPermission(Manifest.permission.RECORD_AUDIO, REQUEST_AUDIO) { toggleRecord() }
        }

        // Live events go through the same handler as those replayed in onStart.
        modelView.chatSocket.chatLiveData.observe(this) { onChatEvent(it) }
    }

    private fun initMessages() {
        adapter = ChatMessagesAdapter(modelView.messages, modelView)
        // stackFromEnd fills the list from the bottom, so a short chat sits at the bottom.
        recyclerChat.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recyclerChat.adapter = adapter
        // Reaching the top asks for the older history page.
        recyclerChat.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // This fires on every scroll while the first row is visible; loadOlder itself
                // ignores calls while a page is pending or no token remains.
                if ((recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 0) modelView.loadOlder()
            }
        })
    }

    private fun initRepliesFast() {
        // Quick replies are loaded from storage once; tapping one sends it as a text message.
        replies = ChatSingleton.getRepliesFast(this)
        repliesAdapter = RepliesFastAdapter(replies) { sendText(it) }
        recyclerRepliesFast.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerRepliesFast.adapter = repliesAdapter
        // A quick reply swiped away is deleted.
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.UP or ItemTouchHelper.DOWN) {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                repliesAdapter.removeItem(viewHolder.adapterPosition)
                ChatSingleton.saveRepliesFast(this@ChatListActivity, replies)
            }
        }).attachToRecyclerView(recyclerRepliesFast)

        buttonAddReplyFast.setOnClickListener {
            CreateReplyFastChatFragment().show(supportFragmentManager, TAG_REPLY_FAST)
        }
        // A new reply arrives through the model's LiveData; resetting it to null keeps an observer
        // re-attached after recreation from adding the same reply again.
        modelView.newReplyFast.observe(this) {
            val reply: String = it ?: return@observe
            repliesAdapter.addItem(RepliesChat(reply))
            ChatSingleton.saveRepliesFast(this, replies)
            modelView.newReplyFast.value = null
        }
    }

    /**
     * While stopped, the socket keeps messages, acks and status changes in its array; they are
     * applied on return (the LiveData alone would only give the last one).
     */
    override fun onStart() {
        super.onStart()
        val socket = modelView.chatSocket
        // Buffering is switched off first, and the buffer is copied and cleared before replay, so
        // each missed event is handled once.
        socket.saveArray = false
        val missed = ArrayList(socket.array)
        socket.array.clear()
        missed.forEach { onChatEvent(it) }
    }

    override fun onStop() {
        modelView.chatSocket.saveArray = true
        super.onStop()
    }

    override fun onDestroy() {
        handler.removeCallbacks(clearWriting)
        // A recording still running here is released without becoming a message.
        recorder?.release()
        recorder = null
        super.onDestroy()
    }

    // Handles events by type; an ack for an unknown client id gets -1 from onAck and refreshes no
    // row, and null or other event types are ignored.
    private fun onChatEvent(event: MessageChat?) {
        when (event) {
            is HistoryChat -> {
                // An older page keeps the view on the message that was first before it was added;
                // the newest page jumps to the end. Example: after a 20-message older page the
                // list scrolls to position 20, the former first row.
                val older = modelView.onHistory(event)
                adapter.notifyDataSetChanged()
                recyclerChat.scrollToPosition(if (older) event.messages.orEmpty().size else modelView.messages.size - 1)
            }
            is MessageReceived -> if (modelView.onMessage(event)) {
                // Reached only when onMessage added the message, so duplicates change nothing on
                // screen; a new message also clears the writing subtitle at once.
                showLastMessage()
                handler.removeCallbacks(clearWriting)
                clearWriting.run()
            }
            is AckChat -> modelView.onAck(event).takeIf { it >= 0 }?.let { adapter.notifyItemChanged(it) }
            is WritingReceived -> {
                supportActionBar?.subtitle = getString(R.string.chat_writing)
                handler.removeCallbacks(clearWriting)
                // Each writing event restarts the 3 s timer, so the subtitle stays while events
                // keep coming.
                handler.postDelayed(clearWriting, WRITING_INTERVAL)
            }
            // status 4: the chat is closed
            is NewStatusService -> if (event.status == 4 && !isFinishing) {
                // The isFinishing check keeps a repeated close event from toasting again after
                // finish.
                longToast(R.string.chat_closed)
                finish()
            }
        }
    }

    private fun sendText(text: String) {
        modelView.sendText(text)
        showLastMessage()
    }

    // Assumes exactly one message was appended at the end since the last notify.
    private fun showLastMessage() {
        adapter.notifyItemInserted(modelView.messages.size - 1)
        recyclerChat.scrollToPosition(modelView.messages.size - 1)
    }

    private fun openMyUbication() {
        startActivityForResult(Intent(this, MyUbicationActivity::class.java), INTENTREQUEST.LOCATION_ACTIVITY_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == INTENTREQUEST.LOCATION_ACTIVITY_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            // Coordinates come back in the LATITUD and LONG extras; a missing extra reads as 0.0.
            modelView.sendLocation(data.getDoubleExtra("LATITUD", 0.0), data.getDoubleExtra("LONG", 0.0))
            showLastMessage()
        }
    }

    /**
     * First press records into the service's audio folder, second press stops; a recording with
     * content becomes an audio message that its row uploads.
     */
    private fun toggleRecord() {
        // Without a service id there is no folder to record into, so the press does nothing.
        val serviceId = modelView.service?.id ?: return
        val target = FileUtils.getFileAudio(this, serviceId, RECORD_FILE)
        val running = recorder
        if (running == null) {
            // Any leftover recording file is removed so the new take starts empty.
            target.delete()
            val mediaRecorder = MediaRecorder()
            try {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                mediaRecorder.setOutputFile(target.absolutePath)
                mediaRecorder.prepare()
                mediaRecorder.start()
            } catch (e: Exception) {
                // A setup failure leaves recorder null, so the next press tries to start again.
                mediaRecorder.release()
                longToast(R.string.chat_record_failed)
                return
            }
            recorder = mediaRecorder
            recordStart = System.currentTimeMillis()
            buttonRecord.setText(R.string.chat_stop)
        } else {
            // recorder is cleared before stopping, so the button is back in start mode even if
            // stop fails.
            recorder = null
            buttonRecord.setText(R.string.chat_record)
            // stop throws when nothing was recorded
            try {
                running.stop()
            } catch (e: RuntimeException) {
                target.delete()
            }
            running.release()
            // A failed or empty take makes no message; a kept one is renamed to a unique name so
            // the next take cannot overwrite it. Example: a 4.2 s take is added with duration
            // 4200.
            if (target.length() > 0) {
                val file = FileUtils.getFileAudio(this, serviceId, "audio_${UUID.randomUUID()}")
                target.renameTo(file)
                modelView.addAudio(file, (System.currentTimeMillis() - recordStart).toInt())
                showLastMessage()
            }
        }
    }

    // Runs action at once when granted; otherwise onRequestPermissionsResult repeats it on grant.
    private fun withPermission(permission: String, requestCode: Int, action: () -> Unit) {
        if (PermissionUtil.hasPermissions(this, arrayOf(permission))) action()
        else ActivityCompat.requestPermissions(this, arrayOf(permission), requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes belong to other callers and are left alone.
        if (requestCode != REQUEST_LOCATION && requestCode != REQUEST_AUDIO) return
        if (!PermissionUtil.verifyPermissions(grantResults)) {
            longToast(R.string.error_no_permision_granted)
        } else if (requestCode == REQUEST_LOCATION) {
            openMyUbication()
        } else {
            toggleRecord()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    companion object {
        const val RECORD_FILE = "record"
        const val TAG_REPLY_FAST = "reply_fast"
        private const val REQUEST_LOCATION = 71
        private const val REQUEST_AUDIO = 72
        private const val WRITING_INTERVAL = 3000L
    }
}
