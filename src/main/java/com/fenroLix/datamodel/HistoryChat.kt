package com.fenroLix.datamodel

/**
 * "history-page" event of the chat socket.
 */
class HistoryChat(event: String, timestamp: String) : MessageChat(event, timestamp)
