/*
 * Holds integer service status codes in one object. The values run from 1 to 13 plus 15, with no
 * constant for 14, so comparisons should use these names.
 */
package com.fenroLix.utils

object StatusService {
    const val STATUS_PENDING = 1
    const val STATUS_PROCESING = 2
    const val STATUS_ATTENDED = 3
    const val STATUS_CANCELLED = 4
    const val STATUS_ERROR = 5
    const val STATUS_CONFIRMED = 6
    const val STATUS_IN_PROCESS = 7
    const val STATUS_FINISHED = 8
    const val STATUS_NO_TAXI = 9
    const val STATUS_WAITING_PASSENGER = 10
    const val STATUS_ABSENT_PASSENGER = 11
    const val STATUS_WAITING_TAXI_CONFIRMATION = 12
    const val STATUS_SERVICE_SCHEDULED = 13
    const val STATUS_PROCED_CANCELATION = 15
}
