/*
 * Pairs a discount amount with whether it is selected, unselected by default.
 */
package com.fenroLix.datamodel

data class DiscountModel(val discount : Int, val selected : Boolean = false) {
}
