/*
 * Holds string keys for menu entries in one object; each value is distinct, so a key identifies
 * one entry when compared.
 */
package com.fenroLix.utils

object MENU {
    const val RESERVATIONS = "reservations"
    const val MY_TRIPS = "my_trips"
    const val ACCOUNT = "account"
    const val FAVORITE = "favorites"
    const val LEGACY = "legacy"
    const val PAYMENT = "payment_methods"
    const val MESSAGES = "messages"
    const val CLUB = "club"
    const val ACCESS_PLUS = "access_plus"
    const val HELP = "help"
    const val PRIVACY = "privacy"
    const val ABOUT = "about"
}
