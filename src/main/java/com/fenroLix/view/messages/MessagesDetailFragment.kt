/*
 * Shows one message in full, with its replies, and lets the user reply to it or call a number from
 * it. It reads the selected message from the activity-scoped MessagesModelView. Once its view
 * exists it shows that cached message. On every resume it marks the message read, fetches its
 * detail and redraws from the result, with a progress dialog shown until the result arrives.
 * setData fills the header views and buttons, then addRepliesMessages rebuilds the replies area as
 * collapsible rows, and HTML bodies go through setHtmlText. Replying stores the message as the
 * selection and opens MessagesReplyFragment as a child dialog.
 */
package com.fenroLix.view.messages

import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Messages
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.google.android.material.button.MaterialButton
import java.text.DateFormat
import java.util.concurrent.atomic.AtomicBoolean

class MessagesDetailFragment : Fragment(R.layout.fragment_message_detail) {

    private lateinit var modelView: MessagesModelView
    /**
     * Holds the dialog shown while the detail request runs; each showProgress call replaces it.
     */
    private var progress: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            modelView = ViewModelProvider(it).get(MessagesModelView::class.java)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Shows the cached selection right away; the fetch started in onResume later redraws the
        // views with the full detail.
        modelView.selectedMessage.value?.let {
            setData(it)
        }
    }

    /**
     * The activity also calls this directly after Back and after a reply is sent, so each call
     * starts a new read mark and a new detail request.
     */
    override fun onResume() {
        super.onResume()
        getData()
    }

    private fun showProgress(){
        progress = UtilsFunction.showProgressDialog(requireContext(), getString(R.string.loading))
    }
    private fun dismissProgress(){
        if(progress != null) progress?.dismiss()
    }

    // Get data for set in views
    private fun getData(){
        val id : Int? = modelView.selectedMessage.value?.id
        // Nothing is requested, and no progress shown, when no message is selected.
        if(id != null){
            showProgress()
            // Asks the model view to mark the message read before its detail is requested.
            modelView.readedMessage(id.toString())
            modelView.getMessageDetail(id.toString()).observe(viewLifecycleOwner,  { result ->
                dismissProgress()
                // Only a SUCCESS result with non-null data redraws the views. Any other result,
                // including null, shows its error message as a toast, or the word Error when there
                // is none.
                if(result != null && result.status == Resource.Status.SUCCESS && result.data != null){
                    setData(result.data)
                } else {
                    context?.let { context ->
                        val error: String = result?.error?.message ?: "Error"
                        context.longToast(error)
                    }
                }
            })
        }
    }

    // Set data for show in views
    private fun setData(message : Messages){
        val title : String? = message?.subject
        requireView().findViewById<TextView>(R.id.text_title_message).text = title ?: ""

        val body : String? = message?.body
        // An empty or missing body leaves the text view as it was; otherwise the HTML is rendered
        // and its links, web addresses and phone numbers become tappable.
        if(body != null && body != ""){
            setHtmlText(requireView().findViewById(R.id.text_body_message), body)
        }

        val sender : String? = message?.sender
        if(sender != null && sender != ""){
            requireView().findViewById<TextView>(R.id.text_sender_message).text = sender
        } else {
            requireView().findViewById<TextView>(R.id.text_sender_message).hide()
        }

        // The date goes through getDateFormat in MEDIUM style and the time is appended after a
        // space. With no date and no time, the input is 00/00/0000 and the suffix is 0:00.
        requireView().findViewById<TextView>(R.id.text_date_message).text = UtilsFunction.getDateFormat(message?.date ?: "00/00/0000", DateFormat.MEDIUM) + " " + (message?.time ?: "0:00")

        // Reply button initialization
        if(message.canReplies){
            requireView().findViewById<MaterialButton>(R.id.view_reply_button).show()
        } else {
            requireView().findViewById<MaterialButton>(R.id.view_reply_button).hide()
        }
        // The listener is set whether the button is shown or hidden, and it passes this message to
        // the reply dialog.
        requireView().findViewById<MaterialButton>(R.id.view_reply_button).setOnClickListener { showReplyMessage(message) }

        // Call button initialization
        val callNumber : String? = message?.metadata?.call_number
        // Only a null number hides the button; an empty string still shows it.
        if(callNumber != null){
            requireView().findViewById<MaterialButton>(R.id.view_call_button).show()
        } else {
            requireView().findViewById<MaterialButton>(R.id.view_call_button).hide()
        }
        requireView().findViewById<MaterialButton>(R.id.view_call_button).setOnClickListener { UtilsFunction.callNumber(requireContext(), callNumber ?: "0") }

        // Add replies to messages in dynamic view
        val replies : List<Messages> = message.replies ?: mutableListOf()
        // Missing replies are treated as an empty list, which returns without touching the replies
        // area.
        addRepliesMessages(replies)
    }

    // Add replies to messages in dynamic view
    private fun addRepliesMessages(messages : List<Messages>){
        // Existing rows are removed first, so repeated loads of the same message do not duplicate
        // the replies.
        if(messages.isNotEmpty()){
            val linearRepliesMessage : LinearLayout = requireView().findViewById(R.id.linear_response_message)
            linearRepliesMessage.removeAllViews()
            val size : Int = messages.size
            for(i in 0 until size){
                // Each row gets its own open flag, captured by its click listener, so rows expand
                // and collapse independently; every row starts closed.
                val openState = AtomicBoolean(false)
                val message : Messages = messages.get(i)
                val view : View = LayoutInflater.from(requireContext()).inflate(R.layout.item_message_reply, null, false)

                // initialization of the components
                val linearExpanded : LinearLayout = view.findViewById(R.id.linear_expand)
                val linearHeader : LinearLayout = view.findViewById(R.id.header_expand)
                val iconView : ImageView = view.findViewById(R.id.icon_arrow)
                val from : TextView = view.findViewById(R.id.d_sender)
                val date : TextView = view.findViewById(R.id.d_date)
                val body : TextView = view.findViewById(R.id.text_description)

                val sender : String? = message?.sender
                if(sender != null && sender != ""){
                    from.text = sender
                } else {
                    from.hide()
                }
                date.text = (UtilsFunction.getDateFormat(message?.date ?: "00/00/0000", DateFormat.MEDIUM)) + " " + (message?.time ?: "0:00")

                val bodyStr : String? = message.body
                if(bodyStr != null && bodyStr != ""){
                    setHtmlText(body, bodyStr)
                }

                // Sets the animation height to zero for the message body
                UtilsFunction.reduceViewHeight(linearExpanded, linearHeader)
                // A tap on the body area toggles the row. A closed row expands with an animation
                // and shows the up arrow; an open row collapses and shows the down arrow.
                linearExpanded.setOnClickListener {
                    if(!openState.get()){
                        UtilsFunction.expandedAnimationViewHeight(linearExpanded, linearHeader)
                        iconView.background = ContextCompat.getDrawable(requireContext(), R.drawable.ic_keyboard_arrow_up_24)
                        openState.set(true)
                    } else {
                        UtilsFunction.reduceAnimationViewHeight(linearExpanded, linearHeader)
                        iconView.background = ContextCompat.getDrawable(requireContext(), R.drawable.ic_keyboard_arrow_down_24)
                        openState.set(false)
                    }
                }

                linearRepliesMessage.addView(view)
            }
        }
    }

    // Renders the HTML and links its web addresses and phone numbers. Linkify drops the HTML's own
    // anchors, so they are put back after it.
    private fun setHtmlText(view: TextView, html: String){
        val rendered = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
        val text = SpannableString(rendered)
        Linkify.addLinks(text, Linkify.WEB_URLS or Linkify.PHONE_NUMBERS)
        // Each anchor span from the rendered HTML is put back at its original start and end in the
        // linkified copy.
        rendered.getSpans(0, rendered.length, URLSpan::class.java).forEach { text.setSpan(it, rendered.getSpanStart(it), rendered.getSpanEnd(it), 0) }
        view.text = text
        // The link movement method is set only when at least one URL span exists, so text without
        // links keeps its default behaviour.
        if(text.getSpans(0, text.length, URLSpan::class.java).isNotEmpty()) view.movementMethod = LinkMovementMethod.getInstance()
    }

    // Show dialog for reply current message
    private fun showReplyMessage(message: Messages){
        modelView.setSelectedMessage(message)
        // The dialog is shown through the child fragment manager, so it belongs to this fragment.
        // The selection set above is what the dialog reads for its id and subject.
        val fragManager = childFragmentManager
        val fragment : MessagesReplyFragment = MessagesReplyFragment()
        fragment.show(fragManager.beginTransaction(), "dialog")
    }

}
