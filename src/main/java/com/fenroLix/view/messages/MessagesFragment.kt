/*
 * Shows the inbox as a list fed page by page through MessagesModelView. The fragment keeps its own
 * list, which is handed to MessagesAdapter, so adding to or removing from it and notifying updates
 * the rows. onResume resets and asks for the first page; after that, each time the footer row
 * scrolls into view the next page is requested, with the number of messages already held as the
 * offset. The host activity must implement MessagesListener, because taps are passed to it through
 * a cast of the context.
 */
package com.fenroLix.view.messages

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Messages
import com.fenroLix.datamodel.Resource
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.fenroLix.view.adapter.MessagesAdapter

/**
 * The inbox: pages of messages loaded as the list scrolls to its end; a tap opens the detail
 * through the host, a long press offers to delete the message.
 */
class MessagesFragment : Fragment(R.layout.fragment_messages) {

    private lateinit var modelView: MessagesModelView
    private val list = ArrayList<Messages>()
    private lateinit var adapter: MessagesAdapter
    /**
     * Set while a page request is out, so the many scroll events fired meanwhile don't send it
     * again.
     */
    private var loadingPage = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        modelView = ViewModelProvider(requireActivity()).get(MessagesModelView::class.java)
        adapter = MessagesAdapter(list) { message, longClick ->
            if (longClick) askDelete(message) else (context as MessagesListener).onClickMessage(message)
        }
        val recycler = view.findViewById<RecyclerView>(R.id.recycler_messages)
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val last = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // The footer row is visible: fetch the next page unless the last one came back empty.
                if (last == list.size && adapter.isLoading && !loadingPage && list.isNotEmpty()) loadPage(list.size)
            }
        })
    }

    /**
     * Also called by the activity when the list shows again, so it reloads from the first page.
     */
    override fun onResume() {
        super.onResume()
        adapter.clear()
        adapter.isLoading = true
        adapter.notifyDataSetChanged()
        // Offset 0 becomes a null offset, which the model view sends as the request for the first
        // page.
        loadPage(0)
    }

    private fun loadPage(offset: Int) {
        loadingPage = true
        modelView.getMessages(if (offset == 0) null else offset.toString()).observe(viewLifecycleOwner, { result ->
            loadingPage = false
            if (result.status == Resource.Status.SUCCESS && result.data != null) {
                list.addAll(result.data.messages)
                // An empty page turns the footer off, which also stops the scroll listener from
                // asking again.
                adapter.isLoading = result.data.messages.isNotEmpty()
            } else {
                // An error also stops paging until the next onResume reload.
                adapter.isLoading = false
                context?.longToast(result.error?.message ?: "Error")
            }
            adapter.notifyDataSetChanged()
        })
    }

    private fun askDelete(message: Messages) {
        MaterialDialog.Builder(requireContext())
            .content(getString(R.string.message_delete_question))
            .positiveText(getString(R.string.alert_dialog_accept_button))
            .negativeText(getString(R.string.dialog_button_cancel))
            .onPositive { _, _ -> deleteMessage(message) }
            .show()
    }

    private fun deleteMessage(message: Messages) {
        modelView.deleteMessage(message.id.toString()).observe(viewLifecycleOwner, { result ->
            if (result.status == Resource.Status.SUCCESS) {
                // The row is removed locally only after the server confirms, without reloading the
                // page.
                list.remove(message)
                adapter.notifyDataSetChanged()
            } else {
                context?.longToast(result.error?.message ?: "Error")
            }
        })
    }
}
