/*
 * Plain data for one navigation menu entry; num defaults to zero.
 */
package com.fenroLix.datamodel

data class MenuNavigation(val id: String, val name: Int, val icon: Int, val selected: Boolean, var num: Int? = 0)
