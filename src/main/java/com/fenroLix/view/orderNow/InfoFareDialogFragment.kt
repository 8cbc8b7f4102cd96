/*
 * Shows a fare's breakdown and info lists in a full-screen dialog, reading them from a view model
 * shared with the hosting activity. The boolean "detail" argument picks the source: the service
 * held by ServiceHistoryModelView when true, otherwise the serviceApplication of MainModelView.
 * onCreate initialises only the view model that matches the flag, and onViewCreated reads through
 * that same flag, so the other lateinit field is never touched. Each list that is present gets one
 * inflated row per entry in its LinearLayout. A null or empty list hides both the container and
 * its heading.
 */
package com.fenroLix.view.orderNow

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.fenroLix.R
import com.fenroLix.datamodel.Breakdown
import com.fenroLix.datamodel.Info
import com.fenroLix.view.main.MainModelView
import com.fenroLix.view.servicesHistory.ServiceHistoryModelView

class InfoFareDialogFragment : DialogFragment() {
    private lateinit var modelView: MainModelView
    private lateinit var modelViewDetail: ServiceHistoryModelView

    /**
     * Read once in onCreate. It is false when there are no arguments or the key is missing, and it
     * decides which of the two lateinit view models is set.
     */
    private var detail = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set before the dialog is created, so it is set here, not in onStart.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Light_Dialog_Alert)
        detail = arguments?.getBoolean("detail", false) ?: false
        if (detail) {
            // Scoped to the activity, so the dialog gets the same instance the hosting screen
            // filled in; if activity were null here, the field would stay uninitialised and
            // onViewCreated would throw on access.
            activity?.let { modelViewDetail = ViewModelProvider(it)[ServiceHistoryModelView::class.java] }
        } else {
            activity?.let { modelView = ViewModelProvider(it)[MainModelView::class.java] }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_info_fare_fragment, container)
    }

    override fun onStart() {
        super.onStart()
        // The transparent window background lets the layout draw its own backdrop, and
        // MATCH_PARENT on both axes stretches the dialog over the whole screen; the window exists
        // only once the dialog is created, hence onStart.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    // The feature must be requested before the dialog's content is set (before onViewCreated).
    override fun onCreateDialog(savedInstanceState: Bundle?) =
        super.onCreateDialog(savedInstanceState).apply { requestWindowFeature(Window.FEATURE_NO_TITLE) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The safe-call chain gives null if the service, its fare or the breakdown is missing,
        // which takes the hide branch below.
        val listBreakdown = if (detail) {
            modelViewDetail.service?.fare?.breakdown
        } else {
            modelView.serviceApplication.fare?.breakdown
        }
        listBreakdown?.let {
            requireView().findViewById<LinearLayout>(R.id.linearBreakdown).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textBreakdown).visibility = View.VISIBLE
            // An empty but non-null list passes this check, so the section is shown first and then
            // hidden again inside addBreakDown.
            addBreakDown(listBreakdown)
        } ?: kotlin.run {
            requireView().findViewById<LinearLayout>(R.id.linearBreakdown).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textBreakdown).visibility = View.GONE
        }

        val listInfo = if (detail) {
            modelViewDetail.service?.fare?.info
        } else {
            modelView.serviceApplication.fare?.info
        }
        listInfo?.let {
            requireView().findViewById<LinearLayout>(R.id.linearInfo).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textInfo).visibility = View.VISIBLE
            addInfo(listInfo)
        } ?: kotlin.run {
            requireView().findViewById<LinearLayout>(R.id.linearInfo).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textInfo).visibility = View.GONE
        }

        // Only closes the dialog; nothing is written back to either view model.
        requireView().findViewById<Button>(R.id.buttonOk).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Clears the container first so a repeated call does not append duplicate rows. Each entry
     * gets its own inflated row, but only labelled entries are attached. For example, label "Base"
     * with value "" shows "Base" and "...", while an entry with a null label is inflated and then
     * dropped.
     */
    private fun addBreakDown(list: ArrayList<Breakdown>) {
        requireView().findViewById<LinearLayout>(R.id.linearBreakdown).removeAllViews()
        if (list.size > 0) {
            for (breakdown in list) {
                val itemView = LayoutInflater.from(requireContext()).inflate(R.layout.item_breakdown, null, false)

                val labelFare = itemView.findViewById<TextView>(R.id.idLabelBreakdown)
                val valueFare = itemView.findViewById<TextView>(R.id.idValueBreakdown)

                breakdown.label?.let { labelFare.text = it }
                // An empty value string is shown as "..." so the value column is never blank.
                valueFare.text = breakdown.value.takeIf { it != "" } ?: "..."

                // Rows without a label are not shown
                breakdown.label?.let {
                    requireView().findViewById<LinearLayout>(R.id.linearBreakdown).addView(itemView)
                }
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.linearBreakdown).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textBreakdown).visibility = View.GONE
        }
    }

    /**
     * Mirrors addBreakDown: clears the container, adds one row per entry, and hides the section
     * when the list is empty. Every entry is attached, whatever its type.
     */
    private fun addInfo(listInfo: ArrayList<Info>) {
        requireView().findViewById<LinearLayout>(R.id.linearInfo).removeAllViews()
        if (listInfo.size > 0) {
            for (itemInfo in listInfo) {
                val itemView = LayoutInflater.from(requireContext()).inflate(R.layout.item_info, null, false)

                val itemText = itemView.findViewById<TextView>(R.id.item_text_info)
                itemText.text = itemInfo.value

                // The type string selects the row's background colour and must match exactly. Only
                // "primary" also switches the text to white. An unmatched type such as "Success"
                // keeps the colours from the item layout.
                when (itemInfo.type) {
                    "success" -> {
                        itemText.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.type_success))
                    }
                    "danger" -> {
                        itemText.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.type_danger))
                    }
                    "primary" -> {
                        itemText.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.type_primary))
                        itemText.setTextColor(ContextCompat.getColor(requireContext(), android.R.color.white))
                    }
                    "info" -> {
                        itemText.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.type_info))
                    }
                    "warning" -> {
                        itemText.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.type_warning))
                    }
                }
                requireView().findViewById<LinearLayout>(R.id.linearInfo).addView(itemView)
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.linearInfo).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.textInfo).visibility = View.GONE
        }
    }
}
