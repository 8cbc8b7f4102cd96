package com.fenroLix.datamodel

/**
 * One row of the picture source dialog. icon is a drawable id, and the chosen row is recognised
 * by it.
 */
data class SelectImageItem(
        val icon: Int,
        val title: String
)
