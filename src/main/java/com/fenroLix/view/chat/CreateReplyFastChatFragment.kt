/*
 * Lets the user type a short reply of up to 80 characters and passes it to the chat model shared
 * with the host activity. onCreate gets that model, and onViewCreated wires the field, a live
 * character counter and the save button. Saving checks the text, posts it to newReplyFast and then
 * dismisses the sheet.
 */
package com.fenroLix.view.chat

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.fenroLix.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/*
Bottom sheet to create a quick reply
 */
class CreateReplyFastChatFragment : BottomSheetDialogFragment() {

    /**
     * Obtained from the host activity's ViewModelProvider, so the chat screen that opened this
     * sheet sees the same instance and its newReplyFast.
     */
    private lateinit var modelView: ChatModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.AppBottomSheetDialogTheme)

        activity?.let {
            modelView = ViewModelProvider(it).get(ChatModelView::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_reply_fast, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    private fun init(){
        requireView().findViewById<EditText>(R.id.edt_reply_fast).imeOptions = EditorInfo.IME_ACTION_DONE
        // setRawInputType changes only the content type the keyboard is given, so the Done action
        // from the line above stays while the flags ask for multi-line text and capitalized
        // sentences.
        requireView().findViewById<EditText>(R.id.edt_reply_fast).setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        requireView().findViewById<EditText>(R.id.edt_reply_fast).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The counter updates on every change. For example, 85 characters show "85/80" in
                // red, while exactly 80 show "80/80" in black, since only lengths above 80 turn
                // red.
                requireView().findViewById<TextView>(R.id.limit_letters).text = "${s?.length ?: 0}/80"
                if (s!!.length>80) requireView().findViewById<TextView>(R.id.limit_letters).setTextColor(ContextCompat.getColor(requireContext(), android.R.color.holo_red_light))
                else requireView().findViewById<TextView>(R.id.limit_letters).setTextColor(ContextCompat.getColor(requireContext(), android.R.color.black))
            }
        })

        requireView().findViewById<Button>(R.id.btn_save_reply_fast).setOnClickListener {
            // Checks run in order: empty text first, then more than 80 characters. Either failure
            // puts an error on the field and focuses it without closing the sheet.
            if (requireView().findViewById<EditText>(R.id.edt_reply_fast).text.toString().isEmpty()) {
                requireView().findViewById<EditText>(R.id.edt_reply_fast).error = getString(R.string.no_empty)
                requireView().findViewById<EditText>(R.id.edt_reply_fast).requestFocus()
            } else if (requireView().findViewById<EditText>(R.id.edt_reply_fast).text.toString().length>80) {
                requireView().findViewById<EditText>(R.id.edt_reply_fast).error = getString(R.string.limit_character)
                requireView().findViewById<EditText>(R.id.edt_reply_fast).requestFocus()
            }else {
                // Only valid text reaches the model. postValue delivers it to observers on the
                // main thread, and the sheet closes right after.
                modelView.newReplyFast.postValue(requireView().findViewById<EditText>(R.id.edt_reply_fast).text.toString())
                dismiss()
            }
        }
    }
    
}
