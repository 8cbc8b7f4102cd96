package com.fenroLix.view.chat

import androidx.appcompat.app.AppCompatActivity

// Shell so the main screen builds; the chat issue brings the real screen.
class ChatListActivity : AppCompatActivity()
