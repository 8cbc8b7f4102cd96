/*
 * Robolectric tests drive the messages screen against the in-process backend stub that each test
 * seeds through setUp. Each test builds MessagesActivity, waits with waitFor for the list or
 * detail to show backend data, then clicks rows, buttons or dialog actions. It checks the result
 * both in the views and in the stub's Inbox records. openReply chains the list, the detail
 * fragment tagged "DETAIL" and its child reply fragment tagged "dialog", and three tests reuse it.
 * The last test calls the Firebase messaging service directly and inspects the notification it
 * posts.
 */
package com.fenroLix.view.messages

import android.app.NotificationManager
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import backendstub.ClientRecord
import backendstub.Clients
import backendstub.Inbox
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.firebasemessaging.MyFirebaseMessagingService
import com.fenroLix.storeToken
import com.fenroLix.useBackend
import com.fenroLix.waitFor
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MessagesActivityTest {

    private lateinit var client: ClientRecord

    @Before
    fun setUp() {
        // The backend must be switched to the stub before any client or message is created,
        // because the records below are added to it.
        useBackend()
        client = Clients.add("600111222", "secret", "Ana")
        // Storing the token lets the activity's backend calls run as this client.
        storeToken(client.authToken)
        Inbox.send(client, "Older", "First")
        // Sent last and the only message with a call number, so openReply can expect it in the
        // first row with the call button visible.
        Inbox.send(client, "Welcome", "Hello <b>Ana</b>", callNumber = "900100200")
    }

    /** Opens the inbox and returns the first row once listed. */
    private fun firstRow(activity: MessagesActivity): View {
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_messages)
        // Waiting for row 1, not row 0, ensures both seeded messages are bound before row 0 is
        // read; with a third message added, as in detailKeepsTheBodysOwnLinks, the condition still
        // holds.
        waitFor { recycler.findViewHolderForAdapterPosition(1)?.itemView?.findViewById<TextView>(R.id.text_message) != null }
        return recycler.findViewHolderForAdapterPosition(0)!!.itemView
    }

    private fun openReply(): Pair<MessagesActivity, MessagesReplyFragment> {
        val activity = Robolectric.buildActivity(MessagesActivity::class.java).setup().get()
        assertEquals("Welcome", firstRow(activity).findViewById<TextView>(R.id.text_message).text.toString())
        firstRow(activity).findViewById<View>(R.id.click_message).performClick()
        // The click counts as done only once the stub marks the message read and the detail title
        // shows its subject.
        waitFor { Inbox.messages[0].readed && activity.findViewById<TextView>(R.id.text_title_message)?.text.toString() == "Welcome" }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.view_call_button).visibility)
        activity.findViewById<View>(R.id.view_reply_button).performClick()
        val detail = activity.supportFragmentManager.findFragmentByTag("DETAIL")!!
        // The reply fragment is added to the detail fragment's child manager, so the lookup goes
        // through "DETAIL" and waits until its view exists before it is returned.
        waitFor { detail.childFragmentManager.findFragmentByTag("dialog")?.view != null }
        return activity to detail.childFragmentManager.findFragmentByTag("dialog") as MessagesReplyFragment
    }

    @Test
    fun listOpenMarkReadAndReply() {
        val reply = openReply().second
        // The reply subject is prefilled from the selected message as "Re: " plus its subject.
        assertEquals("Re: Welcome", reply.requireView().findViewById<EditText>(R.id.edt_subject).text.toString())
        reply.requireView().findViewById<EditText>(R.id.edt_body).setText("Thanks")
        reply.requireView().findViewById<View>(R.id.btn_reply).performClick()
        waitFor { Inbox.messages[0].replies.size == 1 }
        assertEquals("Thanks", Inbox.messages[0].replies[0].body)
    }

    @Test
    fun emptyReplyBodyIsRefused() {
        val (activity, reply) = openReply()
        reply.requireView().findViewById<View>(R.id.btn_reply).performClick()
        // An empty body sets the no_empty error on the body field, and no reply reaches the stub.
        assertEquals(activity.getString(R.string.no_empty), reply.requireView().findViewById<EditText>(R.id.edt_body).error)
        assertTrue(Inbox.messages[0].replies.isEmpty())
    }

    @Test
    fun replyWithNoMessageSelectedLeavesNoProgressOpen() {
        val (activity, reply) = openReply()
        fun progressShown() = ShadowDialog.getShownDialogs().any { it is MaterialDialog && it.isShowing }
        // Any progress dialog left from loading must close first, or the final assertion could see
        // that dialog instead of one from the reply.
        waitFor { !progressShown() }
        (ViewModelProvider(activity)[MessagesModelView::class.java].selectedMessage as MutableLiveData).value = null
        reply.requireView().findViewById<EditText>(R.id.edt_body).setText("Thanks")
        // With selectedMessage cleared through the model shared with the activity, the reply click
        // must not leave a progress dialog showing.
        reply.requireView().findViewById<View>(R.id.btn_reply).performClick()
        assertFalse(progressShown())
    }

    @Test
    fun detailKeepsTheBodysOwnLinks() {
        // This body mixes an explicit anchor with a bare domain, and only the anchor's URL is
        // required among the body's URLSpans.
        Inbox.send(client, "Offer", "<a href=\"https://club.example/offer\">See the offer</a> or www.example.com")
        val activity = Robolectric.buildActivity(MessagesActivity::class.java).setup().get()
        firstRow(activity).findViewById<View>(R.id.click_message).performClick()
        waitFor { activity.findViewById<TextView>(R.id.text_title_message)?.text.toString() == "Offer" }
        val body = activity.findViewById<TextView>(R.id.text_body_message).text as Spanned
        val links = body.getSpans(0, body.length, URLSpan::class.java).map { it.url }
        assertTrue(links.toString(), "https://club.example/offer" in links)
    }

    @Test
    fun longPressDeletes() {
        val activity = Robolectric.buildActivity(MessagesActivity::class.java).setup().get()
        firstRow(activity).findViewById<View>(R.id.click_message).performLongClick()
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { Inbox.messages.size == 1 }
        // The long-pressed first row is "Welcome", so only "Older" remains.
        assertEquals("Older", Inbox.messages.single().subject)
    }

    @Test
    fun aNewMessageNotificationOpensTheInbox() {
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundleOf("action" to "new_message", "subject" to "Welcome")))
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val tap = shadowOf(shadowOf(manager).allNotifications.single().contentIntent)
        // The tap intent must be immutable and must open MessagesActivity.
        assertTrue(tap.isImmutable)
        assertEquals(MessagesActivity::class.java.name, tap.savedIntent.component!!.className)
    }
}
