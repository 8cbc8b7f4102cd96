/*
 * Implemented by the fragment that DatePickerDialog and MyTimePickerDialog deliver their picks to.
 */
package com.fenroLix.view.orderNow.schedule

/**
 * Receives the picked date (month 0-based, as Calendar.MONTH) and then the picked time.
 */
interface ListenerSchedule {
    fun setDate(year: Int, month: Int, day: Int)
    fun setTime(hour: Int, minute: Int)
}
