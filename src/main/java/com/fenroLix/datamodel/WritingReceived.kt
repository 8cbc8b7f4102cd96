package com.fenroLix.datamodel

/**
 * "writing" event of the chat socket: the driver is typing.
 */
class WritingReceived(event: String, timestamp: String) : MessageChat(event, timestamp)
