/*
 * Drives ChatListActivity and its ChatModelView against ChatServer, keyed by service id. Each test
 * opens the chat with a confirmed Service whose Chat points at ChatServer.urlFor(id), then waits
 * for the first history page. It acts through the screen and checks both the model's messages and
 * the server's stored history, whose newest entry last returns.
 */
package com.fenroLix.view.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import backendstub.ChatServer
import backendstub.Clients
import backendstub.Configuration
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Chat
import com.fenroLix.datamodel.ConfigurationApp
import com.fenroLix.datamodel.HistoryChat
import com.fenroLix.datamodel.NewStatusService
import com.fenroLix.datamodel.Service
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.utils.FileUtils
import com.fenroLix.utils.StatusService
import com.fenroLix.view.adapter.AudioViewHolder
import com.fenroLix.waitFor
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.gson.Gson
import java.time.Duration
import kotlinx.android.synthetic.main.activity_chat_list.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ChatListActivityTest {

    private val id = "55"
    private lateinit var service: Service

    @Before
    fun setUp() {
        useBackend()
        storeToken(Clients.add("600111222", "secret").authToken)
        service = Service(null, id, StatusService.STATUS_CONFIRMED, null, null, null, null, null, timeAndDistances = null, isUvrToCallTaxi = false,
                maxCallTime = null, traveler = null, address = null, destination = null, fare = null,
                chat = Chat(ChatServer.urlFor(id), "websocket", 0))
    }

    @After
    fun tearDown() {
        // configurationApp is static on FenrolixApplication; one test sets an accuracy there, so
        // it is cleared to keep that value out of later tests.
        FenrolixApplication.configurationApp = null
    }

    /** waitFor, letting the main looper's clock run so lists lay out. */
    private fun until(condition: () -> Boolean) = waitFor {
        // waitFor's idle runs only the tasks already due; advancing the clock 20 ms per pass also
        // lets delayed posts and layout passes run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    /**
     * ViewModelProvider on the activity returns the instance the activity already created, so the
     * tests read its live state.
     */
    private fun model(activity: ChatListActivity) = ViewModelProvider(activity)[ChatModelView::class.java]

    /** The chat opened and its first history page shown. */
    private fun open(): ChatListActivity {
        val activity = Robolectric.buildActivity(ChatListActivity::class.java,
                Intent().putExtra("service_application", service)).setup().get()
        // Opening is done once the socket has delivered a HistoryChat, the first history page.
        until { model(activity).chatSocket.chatLiveData.value is HistoryChat }
        return activity
    }

    private fun last() = ChatServer.history(id).last()

    @Test
    fun textIsAckedAndDriverReplyArrivesAndIsRead() {
        val activity = open()
        activity.editMessage.setText("Estoy en la puerta")
        activity.buttonSend.performClick()
        val sent = model(activity).messages.last()
        // The sent message object itself changes status when the server acknowledges it.
        until { sent.status == "received" }
        assertEquals("Estoy en la puerta", last()["body"].asJsonObject["text"].asString)

        ChatServer.driverSays(id, "Llego en 2 minutos")
        ChatServer.driverSays(id, "Coche blanco")
        // both arrive (the socket acks each as read) before the screen takes its events
        val end = System.currentTimeMillis() + 10000
        while (ChatServer.history(id).count { it["status"].asString == "read" } < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
        until { model(activity).messages.size == 3 }
        assertEquals(listOf("Llego en 2 minutos", "Coche blanco"), model(activity).messages.drop(1).map { it.body?.text })
        // Once the driver reads, the acknowledgement must turn the sent message to read.
        ChatServer.driverReads(id)
        until { sent.status == "read" }
    }

    @Test
    fun historyLoadsByPages() {
        // With 101 server messages, m0 to m100, the first page holds the newest 100 and so starts
        // at m1; scrolling to the top loads the older page, which holds m0.
        repeat(101) { ChatServer.driverSays(id, "m$it") }
        val activity = open()
        assertEquals(100, model(activity).messages.size)
        assertEquals("m1", model(activity).messages.first().body?.text)
        activity.recyclerChat.scrollToPosition(0)
        until { model(activity).messages.size == 101 }
        assertEquals("m0", model(activity).messages.first().body?.text)
    }

    @Test
    fun quickReplyOver80IsRefusedAndOneInRangeIsSent() {
        val activity = open()
        activity.buttonAddReplyFast.performClick()
        until { activity.supportFragmentManager.findFragmentByTag(ChatListActivity.TAG_REPLY_FAST)?.view != null }
        val sheet = activity.supportFragmentManager.findFragmentByTag(ChatListActivity.TAG_REPLY_FAST)!!.requireView()
        val edit = sheet.findViewById<EditText>(R.id.edt_reply_fast)
        // 81 characters, one over the limit: the sheet must show limit_character and save nothing.
        edit.setText("x".repeat(81))
        sheet.findViewById<Button>(R.id.btn_save_reply_fast).performClick()
        // Runs one looper slice, so the error is set before it is read.
        until { true }
        assertEquals(activity.getString(R.string.limit_character), edit.error)
        assertEquals(0, activity.recyclerRepliesFast.adapter!!.itemCount)

        edit.setText("Ya bajo")
        sheet.findViewById<Button>(R.id.btn_save_reply_fast).performClick()
        // The saved reply appears as row 0, and tapping it sends it as a chat message.
        until { activity.recyclerRepliesFast.findViewHolderForAdapterPosition(0) != null }
        activity.recyclerRepliesFast.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        until { ChatServer.history(id).isNotEmpty() }
        assertEquals("Ya bajo", last()["body"].asJsonObject["text"].asString)
    }

    @Test
    fun myLocationIsSentOnlyWithinTheConfiguredAccuracy() {
        // With 20 here, a fix of accuracy 25 is refused with a toast and one of 18 ends the
        // location screen.
        Configuration.json.addProperty("accuracy", 20)
        FenrolixApplication.configurationApp = Gson().fromJson(Configuration.json, ConfigurationApp::class.java)
        val activity = open()
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.buttonLocation.performClick()
        // The chat starts the location screen for a result; the test builds that screen by hand
        // and later returns its result to the chat.
        val started = shadowOf(activity).nextStartedActivityForResult
        val ubication = Robolectric.buildActivity(MyUbicationActivity::class.java, started.intent).setup().get()
        // the fused location client's callback, where the device hands its fixes
        val callback = MyUbicationActivity::class.java.getDeclaredField("locationCallback")
                .apply { isAccessible = true }.get(ubication) as LocationCallback
        // Reflection reaches the private callback, so fixes need no location provider. Each call
        // feeds one fix at the fixed coordinates with the given accuracy, then presses
        // buttonMyLocation.
        val fix = { accuracy: Float ->
            callback.onLocationResult(LocationResult.create(listOf(Location("fused").apply {
                latitude = 40.4168; longitude = -3.7038; this.accuracy = accuracy })))
            ubication.findViewById<android.view.View>(R.id.buttonMyLocation).performClick()
        }
        fix(25f)
        assertFalse(ubication.isFinishing)
        assertEquals(activity.getString(R.string.my_location_accuracy_location), ShadowToast.getTextOfLatestToast())
        fix(18f)
        assertTrue(ubication.isFinishing)

        // Hands the location screen's result back to the chat, which then sends a position message
        // with the coordinates as strings.
        shadowOf(activity).receiveResult(started.intent, shadowOf(ubication).resultCode, shadowOf(ubication).resultIntent)
        until { ChatServer.history(id).isNotEmpty() }
        assertEquals("position", last()["type"].asString)
        assertEquals("40.4168", last()["body"].asJsonObject["lat"].asString)
        assertEquals("-3.7038", last()["body"].asJsonObject["lon"].asString)
    }

    @Test
    fun audioUploadsAndDriverAudioDownloads() {
        val activity = open()
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The first tap starts recording; the second stops it and uploads the file at RECORD_FILE.
        activity.buttonRecord.performClick()
        // what the microphone would have recorded
        val recorded = "recorded audio".toByteArray()
        FileUtils.getFileAudio(activity, id, ChatListActivity.RECORD_FILE).writeBytes(recorded)
        activity.buttonRecord.performClick()
        // The upload is done once the server has the message and the model's first message has
        // upload cleared.
        until { ChatServer.history(id).isNotEmpty() && !model(activity).messages[0].upload }
        assertEquals("audio", last()["type"].asString)
        // The bytes stored under the message's url must equal, byte for byte, what was written.
        assertArrayEquals(recorded, ChatServer.file(last()["body"].asJsonObject["url"].asString))
        until { model(activity).messages[0].status == "received" }

        val driver = byteArrayOf(0, 1, 2, -1, 13, 10, 65)
        ChatServer.driverAudio(id, driver, 1500)
        // The driver's audio takes row 1, after this test's own audio at row 0.
        until { activity.recyclerChat.findViewHolderForAdapterPosition(1) != null }
        val holder = activity.recyclerChat.findViewHolderForAdapterPosition(1) as AudioViewHolder
        // No local file exists before the first play: the play tap starts the download, and
        // downloader turns false when it ends.
        assertFalse(holder.file!!.exists())
        holder.play!!.performClick()
        until { !holder.downloader }
        assertArrayEquals(driver, holder.file!!.readBytes())

        // played, then paused: the pause ends the thread that follows the playback
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.fromFile(holder.file)), ShadowMediaPlayer.MediaInfo(1500, 0))
        // ShadowMediaPlayer needs media info for the file's data source, here 1500 ms long and
        // prepared without delay, before it can play.
        holder.play!!.performClick()
        assertTrue(holder.playing)
        // runThreads is private; reflection takes the thread that the play started, before the
        // pause.
        val polling = AudioViewHolder::class.java.getDeclaredField("runThreads").apply { isAccessible = true }.get(holder) as Thread
        holder.play!!.performClick()
        // Gives the thread up to 2 s to notice the pause and end.
        polling.join(2000)
        assertFalse(polling.isAlive)
    }

    @Test
    fun anAudioKeepsItsOwnFileWhenTheRowsShift() {
        // 99 texts and one audio make exactly one page of 100, so the audio sits at row 99.
        repeat(99) { ChatServer.driverSays(id, "m$it") }
        ChatServer.driverAudio(id, byteArrayOf(1), 1500)
        val first = open()
        until { first.recyclerChat.findViewHolderForAdapterPosition(99) != null }
        val downloaded = first.recyclerChat.findViewHolderForAdapterPosition(99) as AudioViewHolder
        downloaded.play!!.performClick()
        until { !downloaded.downloader }
        // a newer audio: the chat opened again starts one message later, so the newer audio takes that row
        ChatServer.driverAudio(id, byteArrayOf(2), 1500)
        // There are now 101 messages, so the page starts at m1 and row 99 holds the new audio,
        // whose file must not be the one downloaded for the old row.
        val second = open()
        until { second.recyclerChat.findViewHolderForAdapterPosition(99) != null }
        assertFalse((second.recyclerChat.findViewHolderForAdapterPosition(99) as AudioViewHolder).file!!.exists())
    }

    @Test
    fun aChatLeftWhileItsSocketConnectsIsClosedOnceOpen() {
        // A bare ViewModelStore takes the activity's place, so clearing it ends the model while
        // its socket is still connecting.
        val store = ViewModelStore()
        val model = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[ChatModelView::class.java]
        model.initExtras(Bundle().apply { putParcelable("service_application", service) })
        store.clear()
        // Waits until the socket delivers a NewStatusService with status 4, then checks that no
        // connection is left open.
        until { (model.chatSocket.chatLiveData.value as? NewStatusService)?.status == 4 }
        assertFalse(model.chatSocket.isConnected)
    }
}
