/*
 * Lists the cancellation reasons from the app configuration in a bottom sheet. Tapping a reason
 * tells the listener, asks the activity-scoped MainModelView to cancel the service, and closes the
 * sheet. The listener comes from the parent fragment if it implements the interface, otherwise
 * from the host context, and it is cleared in onDetach. The continue button only closes the sheet.
 */
package com.fenroLix.view.serviceWaitingTaxi

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.datamodel.Extra
import com.fenroLix.view.adapter.CancelationAdapter
import com.fenroLix.view.main.MainModelView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A fragment that shows a list of items as a modal bottom sheet.
 */
class CancelationReasonDialogFragment : BottomSheetDialogFragment() {

    private var mListener: ListenerCancelationReason? = null
    private lateinit var modelView: MainModelView

    /**
     * The transaction is committed inside a try, so showing the sheet after the host saved its
     * state only logs the IllegalStateException and the sheet is not shown.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commit()
        } catch (e: IllegalStateException) {
            Log.d("ABSDIALOGFRAG", "Exception", e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Scoped to the activity, so this is the same MainModelView instance the host and its
            // other fragments use.
            modelView = ViewModelProvider(it).get(MainModelView::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cancelation_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recyclerReasons).layoutManager =
            LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recyclerReasons)
            .addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        // If the configuration or its list is null, no adapter is set and the sheet shows only the
        // continue button.
        val listCancelation = FenrolixApplication.configurationApp?.getCancellationReasons()
        listCancelation?.let { list ->
            view.findViewById<RecyclerView>(R.id.recyclerReasons).adapter =
                CancelationAdapter(list) {
                    // A null reason skips both the listener and the cancel request, but the sheet
                    // still closes.
                    it?.let { reason ->
                        mListener?.onCancelationClicked(reason)
                        // The result is only logged, and observation is tied to this fragment's
                        // view lifecycle.
                        modelView.cancelService(reason).observe(viewLifecycleOwner, Observer {
                            Log.d("+cancelService A", "${it}")
                        })
                    }
                    dismiss()
                }
        }
        view.findViewById<Button>(R.id.buttonContinueWithService).setOnClickListener {
            dismiss()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A parent fragment implementing the interface wins; otherwise the context is cast, which
        // throws ClassCastException if the host does not implement it.
        mListener = if (getParentFragment() is ListenerCancelationReason) {
            getParentFragment() as ListenerCancelationReason
        } else {
            context as ListenerCancelationReason
        }
    }

    override fun onDetach() {
        // Cleared so that no reason is delivered to a host this fragment has left.
        mListener = null
        super.onDetach()
    }

    interface ListenerCancelationReason {

        fun onCancelationClicked(cancelation: Extra)
    }
}
