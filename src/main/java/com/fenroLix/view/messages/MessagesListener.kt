/*
 * A host implements these to open a message or start a reply.
 */
package com.fenroLix.view.messages

import com.fenroLix.datamodel.Messages

interface MessagesListener {
    fun onClickMessage(message: Messages)
    fun onClickReplyMessage()
}
