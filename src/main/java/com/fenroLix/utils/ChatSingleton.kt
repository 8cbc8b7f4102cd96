/*
 * Process-wide chat helper. The quick replies persist as Gson JSON in a private preferences file,
 * while the keyboard flag lives only in memory and resets when the process restarts.
 */
package com.fenroLix.utils

import android.content.Context
import com.fenroLix.datamodel.RepliesChat
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Chat state shared across screens. The quick replies are kept in the app's own preferences file
 * "chat", as JSON, so every chat offers the same ones.
 */
object ChatSingleton {

    private const val PREFS_CHAT = "chat"
    private const val KEY_REPLIES_FAST = "replies_fast"

    /**
     * Written only through setOpenedKeyboard and never persisted.
     */
    private var openedKeyboard = false

    fun setOpenedKeyboard(opened: Boolean) {
        openedKeyboard = opened
    }

    /**
     * Returns an empty list when nothing has been saved; otherwise it rebuilds a new list from the
     * JSON on every call, so edits to the result are not stored.
     */
    fun getRepliesFast(context: Context): ArrayList<RepliesChat> {
        val json = context.getSharedPreferences(PREFS_CHAT, Context.MODE_PRIVATE).getString(KEY_REPLIES_FAST, null)
            ?: return arrayListOf()
        return Gson().fromJson(json, object : TypeToken<ArrayList<RepliesChat>>() {}.type)
    }

    /**
     * Replaces the whole stored list. apply() updates the in-memory preferences at once, so a
     * getRepliesFast call right after returns the new list.
     */
    fun saveRepliesFast(context: Context, replies: List<RepliesChat>) {
        context.getSharedPreferences(PREFS_CHAT, Context.MODE_PRIVATE).edit()
            .putString(KEY_REPLIES_FAST, Gson().toJson(replies)).apply()
    }
}
