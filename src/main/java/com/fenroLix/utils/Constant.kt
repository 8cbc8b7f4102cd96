/*
 * Holds the string keys and values shared between components: extra keys for intents, action
 * values matched against the action field of push data, and the broadcast action names the
 * messaging service sends to receivers. Sender and receiver must both use the same constant, since
 * the strings are compared by equality.
 */
package com.fenroLix.utils

/**
 * Constants shared across the app
 */
object Constant {
    const val APPLICATION_TYPE_ID = 3
    const val LIMIT_NUMBER_PAGINATION = 10
    const val USER = "1234567890"
    const val PASS = "PASSWORD_PLACEHOLDER"
    const val ACTION_IN_PROCESS = "in_process"
    const val ACTION_MESSAGE = "new_message"
    const val ACTION_CANCEL_SCHEDULED = "service_cancelled"
    /**
     * Key read from the push data map; its value is compared with the ACTION_ constants above.
     */
    const val TAG_ACTION = "action"
    const val TAG_SUBJECT = "subject"
    const val CLOSE_CHAT = "close_chat"
    const val TIMER_IN_PROCESS_SERVICE = 10000L
    const val MAXIMUM_METERS_TO_BE_FAVORITE = 20 // in meters
    /** Extras  */
    const val EXTRA_LOCATION = "LOCATION"
    const val EXTRA_SEARCHMODEL = "SEARCHMODEL_EXTRA"
    const val EXTRA_ID_SEVICE = "id_service"
    const val EXTRA_PAYMENT = "payment"
    const val EXTRA_TIP = "tip"
    const val EXTRA_AMOUNT = "total_amount"
    const val EXTRA_CURRENCY = "service_currency"
    const val EXTRA_SERVICE_APPLICATION = "service_application"
    const val EXTRA_URL_CONDITIONS = "url_conditions"
    const val EXTRA_NEEDS_AUT = "needs_token"
    const val EXTRA_PHONE = "extra_phone"
    const val EXTRA_ACTIVATION_CODE = "extra_code"
    const val EXTRA_TITLE = "title"
    const val EXTRA_CLIENT = "client_facebook"

    /** Broadcast  */
    const val UPDATE_SCHEDULED_BROADCAST = "update_num_scheduled"
    /**
     * Broadcast for every push that carries data, whatever its action.
     */
    const val UPDATE_SERVICE_BROADCAST = "update_service"
    const val IN_PROCESS_BROADCAST = "new_service_in_process"

    const val TYPE_PROMO_REPORT = "promo_report"
    const val TYPE_SERVICE_REPORT = "service_report"

}
