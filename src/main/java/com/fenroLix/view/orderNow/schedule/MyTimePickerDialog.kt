/*
 * Opens the platform time picker at the current hour and minute, in 24-hour or 12-hour style
 * following the device setting, and forwards the pick to the target fragment.
 */
package com.fenroLix.view.orderNow.schedule

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar

/**
 * Time picker for a scheduled service; the picked time goes to the target fragment.
 */
class MyTimePickerDialog : DialogFragment(), TimePickerDialog.OnTimeSetListener {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        return TimePickerDialog(requireContext(), this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
            DateFormat.is24HourFormat(requireContext()))
    }

    /**
     * hourOfDay is 0 to 23 whatever the display style; the target fragment must implement
     * ListenerSchedule, or the cast throws.
     */
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        (targetFragment as ListenerSchedule).setTime(hourOfDay, minute)
    }
}
