/*
 * Immutable spinner promo entry: id, int icon and name, selected flag.
 */
package com.fenroLix.datamodel

data class SpinnerPromo (
    val id : String,
    val icon : Int,
    val name: Int,
    val selected : Boolean)
