/*
 * Lets the user edit a message for the driver in a full-screen dialog backed by the
 * activity-scoped MainModelView. Once the view exists, the toolbar menu is set up and the
 * messageToDriver LiveData is observed to prefill the text field. The done action writes the
 * field's text back through setMessage before dismissing, while the back button dismisses without
 * saving.
 */
package com.fenroLix.view.orderNow

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.fenroLix.R
import com.fenroLix.utils.ColorUtil
import com.fenroLix.view.main.MainModelView
import android.os.Bundle

class MessageToDriverFragment : DialogFragment() {
    private lateinit var modelView: MainModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            modelView = ViewModelProvider(it)[MainModelView::class.java]
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_message_to_driver, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initToolbar()
        initMessageView()
    }

    private fun initMessageView() {
        // Bound to viewLifecycleOwner so the observer is removed with the view. Null or empty
        // values leave the field as it is, so whatever the user has typed is not wiped out by a
        // blank update.
        modelView.messageToDriver.observe(viewLifecycleOwner) {
            if (it != null && !TextUtils.isEmpty(it)) {
                requireView().findViewById<EditText>(R.id.textMessage).setText(it)
            }
        }
    }

    private fun initToolbar() {
        // The menu is inflated straight onto this Toolbar rather than through the options-menu
        // callback, and the done icon is recoloured by ColorUtil right after.
        requireView().findViewById<Toolbar>(R.id.toolbarMessage).inflateMenu(R.menu.menu_message)
        requireView().findViewById<Toolbar>(R.id.toolbarMessage).let {
            ColorUtil.setColorMenuItem(it.menu.findItem(R.id.action_message_done).icon, requireContext())
        }

        requireView().findViewById<Toolbar>(R.id.toolbarMessage).setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_message_done -> {
                    // Saves whatever is in the field, including an empty string, and returns true
                    // to mark the click as handled.
                    modelView.setMessage(requireView().findViewById<EditText>(R.id.textMessage).text.toString())
                    dismiss()
                    true
                }
                else -> false
            }
        }
        requireView().findViewById<ImageButton>(R.id.buttonBack).setOnClickListener {
            dismiss()
        }
    }

    override fun onResume() {
        val window = dialog?.window

        // Both attributes are set to MATCH_PARENT and then reassigned to the window, because
        // changing the returned attributes object alone does not make the window apply it.
        window?.attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
        window?.attributes?.height = ViewGroup.LayoutParams.MATCH_PARENT
        dialog?.window?.attributes = window?.attributes
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_message, menu)
    }
}
