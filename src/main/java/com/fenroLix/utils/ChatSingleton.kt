package com.fenroLix.utils

/**
 * Chat state shared across screens.
 */
object ChatSingleton {

    private var openedKeyboard = false

    fun setOpenedKeyboard(opened: Boolean) {
        openedKeyboard = opened
    }
}
