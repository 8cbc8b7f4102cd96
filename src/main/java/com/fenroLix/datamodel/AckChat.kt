package com.fenroLix.datamodel

/**
 * "ack" event of the chat socket.
 */
class AckChat(event: String, timestamp: String) : MessageChat(event, timestamp)
