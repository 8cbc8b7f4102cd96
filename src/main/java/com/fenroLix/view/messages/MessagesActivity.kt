/*
 * Hosts the message screens: a list fragment placed in the container on first creation, and a
 * detail fragment added over it when a message is tapped. The activity and both fragments get the
 * same activity-scoped MessagesModelView, so the selection set here is what the detail and reply
 * screens read. As the MessagesListener, it also calls onResume again on the visible list or
 * detail fragment after Back or after a sent reply, which makes the detail fetch its data again.
 */
package com.fenroLix.view.messages

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.fenroLix.R
import com.fenroLix.datamodel.Messages

class MessagesActivity : AppCompatActivity(R.layout.activity_messages), MessagesListener {

    lateinit var modelView: MessagesModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        modelView = ViewModelProvider(this).get(MessagesModelView::class.java)
        initToolbar()
        // After a rotation or restore the fragments come back from the saved state.
        if (savedInstanceState == null) initMessagesList()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * This runs after the back stack has popped. The fragment at index 0 gets its onResume called
     * again only if it is a visible MessagesFragment.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if(supportFragmentManager.fragments.size > 0){
            val fragment : Fragment? = supportFragmentManager.fragments.get(0)
            if(fragment != null && fragment is MessagesFragment){
                if(fragment.isVisible){
                    fragment.onResume()
                }
            }
        }
    }

    private fun initMessagesList() {
        val fragment = MessagesFragment()
        supportFragmentManager
            .beginTransaction()
            .add(R.id.container, fragment, "LIST")
            .commit()
    }

    // Initializes message detail Fragment
    private fun initMessagesDetail() {
        // The detail is added on top of the list rather than replacing it, and it is recorded on
        // the back stack, so Back removes only the detail and shows the list again.
        val fragment = MessagesDetailFragment()
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.fragment_fade_enter,R.anim.fragment_fade_exit)
            .add(R.id.container, fragment, "DETAIL")
            .addToBackStack("LIST")
            .commit()
    }

    // Initializes toolbar
    private fun initToolbar() {
        val toolbar : Toolbar = findViewById(R.id.toolBarHistory)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    override fun onClickMessage(message: Messages) {
        // The selection is stored before the detail is added, because the detail reads it when its
        // view is created and again in onResume.
        modelView.setSelectedMessage(message)
        initMessagesDetail()
    }

    override fun onClickReplyMessage() {
        if(supportFragmentManager.fragments.size > 0){
            // After a reply is sent, calling onResume on the visible detail makes it request the
            // message again, so the new reply appears.
            for(fragment in supportFragmentManager.fragments){
                if(fragment != null && fragment is MessagesDetailFragment){
                    if(fragment.isVisible){
                        fragment.onResume()
                    }
                }
            }
        }
    }
}
