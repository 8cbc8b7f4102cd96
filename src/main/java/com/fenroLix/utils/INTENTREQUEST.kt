/*
 * Groups six distinct integer request codes in one object so callers compare against shared
 * values.
 */
package com.fenroLix.utils

object INTENTREQUEST {
    const val PROFILE_ACTIVITY_REQUEST = 65
    const val LOCATION_ACTIVITY_REQUEST = 70
    const val SEARCH_ADDRESSREQUEST = 85
    const val PROMO_ACTIVITY_REQUEST = 300
    const val SELECT_SERVICE_IN_PROCESS = 500
    const val SELECT_USER = 600
}
