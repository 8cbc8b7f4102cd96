/*
 * Opens the platform date picker on today and forwards the chosen date to the target fragment as a
 * ListenerSchedule.
 */
package com.fenroLix.view.orderNow.schedule

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * Date picker for a scheduled service; the picked date goes to the target fragment.
 */
class DatePickerDialog : DialogFragment(), android.app.DatePickerDialog.OnDateSetListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        val dialog = android.app.DatePickerDialog(requireContext(), this,
            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
        // The minimum is one second before now, so today remains selectable while earlier days are
        // blocked.
        dialog.datePicker.minDate = c.timeInMillis - 1000
        return dialog
    }

    /**
     * The caller must set a target fragment that implements ListenerSchedule; otherwise the cast
     * throws.
     */
    override fun onDateSet(view: android.widget.DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        (targetFragment as ListenerSchedule).setDate(year, month, dayOfMonth)
    }
}
