/*
 * Dialog for writing a reply to the selected message, shown full screen with a transparent window
 * and no title. It pre-fills the subject from the selection in the activity-scoped
 * MessagesModelView and checks that subject and body are not empty. It then sends both with the
 * message id and observes the result. On success it shows a confirmation, tells the host activity
 * through MessagesListener so the detail screen reloads, and closes itself; on failure it shows
 * the error and stays open.
 */
package com.fenroLix.view.messages

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Messages
import com.fenroLix.datamodel.ReplyMessage
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

class MessagesReplyFragment : DialogFragment() {

    private lateinit var modelView: MessagesModelView
    /**
     * This is set only when the attached context implements MessagesListener; otherwise the
     * success path skips the notification.
     */
    private var listener: MessagesListener? = null
    private var progress : MaterialDialog? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context is MessagesListener) listener = context
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            modelView = ViewModelProvider(it).get(MessagesModelView::class.java)
        }
    }

    override fun onStart() {
        super.onStart()
        // This is done in onStart, once the dialog window exists, to make the window transparent
        // and let it fill the screen.
        getDialog()?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        getDialog()?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setStyle(STYLE_NORMAL, R.style.Theme_MaterialComponents_Dialog_Alert)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Before the view exists: the dialog takes it as its content right after this returns.
        getDialog()?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.fragment_reply_messages, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    // Components initialization
    private fun initView(){
        val message : Messages? = modelView.selectedMessage.value
        var subject : String? = ""
        if(message != null){
            subject = message.subject
            // A subject such as Invoice becomes Re: Invoice. With no selection, the field keeps
            // its layout text.
            requireView().findViewById<TextInputEditText>(R.id.edt_subject).setText("Re: " + subject)
        }

        requireView().findViewById<MaterialButton>(R.id.btn_cancel).setOnClickListener { dismiss() }
        requireView().findViewById<MaterialButton>(R.id.btn_reply).setOnClickListener { validateData() }
    }

    private fun showProgress(){
        progress = UtilsFunction.showProgressDialog(requireContext(), getString(R.string.loading))
    }
    private fun dismissProgress(){
        if(progress != null) progress?.dismiss()
    }

    // Validate data in the fields
    private fun validateData() {
        // The subject is checked before the body, so only the first empty field gets the error and
        // focus. Only exactly empty text counts, so a field holding only spaces passes.
        if (requireView().findViewById<TextInputEditText>(R.id.edt_subject).text.toString() == "") {
            requireView().findViewById<TextInputEditText>(R.id.edt_subject).error = getString(R.string.no_empty)
            requireView().findViewById<TextInputEditText>(R.id.edt_subject).requestFocus()
        } else if (requireView().findViewById<TextInputEditText>(R.id.edt_body).text.toString() == "") {
            requireView().findViewById<TextInputEditText>(R.id.edt_body).error = getString(R.string.no_empty)
            requireView().findViewById<TextInputEditText>(R.id.edt_body).requestFocus()
        } else {
            replyMessage()
        }
    }

    // Sends the reply to the selected message
    private fun replyMessage(){
        val id : Int? = modelView.selectedMessage.value?.id
        // Nothing is sent, and no progress shown, when no message is selected.
        if(id != null){
            showProgress()
            // Built from the selected id and the field texts as they are at the moment of sending.
            val message = ReplyMessage(
                id,
                requireView().findViewById<TextInputEditText>(R.id.edt_subject).text.toString(),
                requireView().findViewById<TextInputEditText>(R.id.edt_body).text.toString()
            )
            modelView.replyMessage(message).observe(viewLifecycleOwner,  { result ->
                dismissProgress()
                // The reply counts as sent only with both SUCCESS and non-null data. The activity
                // is notified before the dialog is dismissed.
                if (result.status == Resource.Status.SUCCESS && result.data != null){
                    context?.longToast(R.string.message_sent)
                    listener?.onClickReplyMessage()
                    dismiss()
                } else {
                    // The dialog stays open on failure, so the typed text is kept for another try.
                    context?.let { context ->
                        val error : String = result?.error?.message ?: "Error"
                        context.longToast(error)
                    }
                }
            })
        }
    }

}
