/*
 * Shows the user's scheduled services in a vertical list and lets each row either open the service
 * through the host activity or start a cancellation. onAttach requires the host to implement
 * OnClickScheduled, and onCreate takes the activity-scoped view model. onViewCreated builds the
 * adapter first and then observes the list. The fragment and adapter share arrayService, so each
 * change to it is followed by notifyDataSetChanged. Cancellation runs as an optional penalty
 * warning, then a confirmation, then the delete request, and the item is removed only when the
 * request succeeds.
 */
package com.fenroLix.view.scheduleservices

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.view.adapter.ScheduleServiceAdapter

class ScheduleServicesFragment : Fragment() {
    /**
     * Scoped to the activity, so fragments of the same activity share one instance; getServices
     * and deleteService read it, so onCreate must have run with an attached activity.
     */
    private lateinit var modelView : ScheduleServicesModelView
    private var adapter: ScheduleServiceAdapter? = null
    /**
     * The adapter receives this same instance, so it is changed in place and never replaced.
     */
    private val arrayService = ArrayList<Service>()
    private var mListener:OnClickScheduled? = null
    private var isLoadingData:Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            modelView = ViewModelProvider(it).get(ScheduleServicesModelView::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_services_schedule, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before getServices so the adapter already exists when the first result arrives.
        initRecycler()
        getServices()
    }

    private fun getServices() {
        // Observing with viewLifecycleOwner ends the observation when the view is destroyed; a
        // recreated view registers a new one.
        modelView.getScheduleServices().observe(viewLifecycleOwner, Observer {
            if(it?.status == Resource.Status.SUCCESS && it.data != null){
                // A new view fetches the whole list again, so it replaces what the fragment kept.
                arrayService.clear()
                // An empty result only ends the loading state, and the placeholder below appears
                // because arrayService stays empty.
                if (it.data.size == 0) {
                    adapter?.setLoading(false)
                    adapter?.notifyDataSetChanged()
                } else {
                    adapter?.setLoading(false)
                    arrayService.addAll(it.data)
                    adapter?.notifyDataSetChanged()
                    isLoadingData = false
                }
                // Exactly one of the placeholder and the list is visible after each successful
                // result.
                if (arrayService.size == 0) {
                    requireView().findViewById<View>(R.id.emptyServices).visibility = View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.recyclerService).visibility = View.GONE
                } else {
                    requireView().findViewById<View>(R.id.emptyServices).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recyclerService).visibility = View.VISIBLE
                }
            }else{
                // A non-success status, or a success with null data, only stops the loading
                // indicator and leaves the list and visibility as they were.
                adapter?.setLoading(false)
                adapter?.notifyDataSetChanged()
            }
        })
    }

    private fun initRecycler() {
        // Click type 1 asks to cancel the service, 2 opens it
        adapter = ScheduleServiceAdapter(context!!, arrayService) { item, position ->
            when (position) {
                1 -> {
                    showAlertCancellation(item)
                }
                2 -> {
                    mListener?.onClickScheduled(item)
                }
            }
        }
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.recyclerService).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerService).adapter = adapter
    }

    private fun showAlertCancellation(service: Service) {
        val hasPenalty = service.has_penalty
        val penalty = service.penalty?.amount
        val penaltyCurrency = service.penalty?.currency
        // The warning appears only when has_penalty is set and the amount parses to a number above
        // zero; for example "0" or "abc" go straight to the confirmation, while "2.5" shows the
        // warning with its currency.
        if (hasPenalty) {
            if (penalty != null && penalty.isNotEmpty() && penalty.toFloatOrNull() != null && penalty.toFloat() > 0) {

                // Touching outside does not close this dialog; only accepting leads on to the
                // confirmation, and cancelling drops the request.
                MaterialDialog.Builder(context!!)
                    .canceledOnTouchOutside(false)
                    .content(getString(R.string.taxi_comming_penalty_alert_part1) + " "
                            + penalty + " " + penaltyCurrency + getString(R.string.taxi_comming_penalty_alert_part2))
                    .contentColor(ContextCompat.getColor(context!!, R.color.dark_grey))
                    .positiveText(context!!.getString(R.string.alert_dialog_accept_button))
                    .negativeText(getString(R.string.dialog_button_cancel))
                    .onPositive { dialog, _ ->
                        dialog.dismiss()
                        showDialogDelete(service)
                    }.show()

            } else {
                showDialogDelete(service)
            }
        } else {
            showDialogDelete(service)
        }
    }

    private fun showDialogDelete(service: Service) {
        // This confirmation is shown on every path, and accepting it sends the delete request.
        MaterialDialog.Builder(context!!)
            .content(getString(R.string.schedule_service_question_delete))
            .positiveText(getString(R.string.alert_dialog_accept_button))
            .negativeText(getString(R.string.dialog_button_cancel))
            .onPositive { _, _ ->
                deleteService(service.id)
            }.show()
    }

    private fun deleteService(id:String?){
        // A null id sends no request and changes nothing.
        id?.let {
            modelView.deleteService(it).observe(viewLifecycleOwner, {
                // A failed result leaves the list unchanged.
                if(it?.status == Resource.Status.SUCCESS){
                    for(service in arrayService){
                        if(service.id == id){
                            arrayService.remove(service)
                            adapter?.notifyDataSetChanged()
                            // Stops right after remove, because continuing the ArrayList iteration
                            // after a structural change would throw
                            // ConcurrentModificationException.
                            break
                        }
                    }
                }
            })
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host without the interface fails at attach time rather than on the first row click.
        if(context is OnClickScheduled){
            mListener = context
        }
        else{
            throw RuntimeException("$context must implement OnClickServiceScheduled");
        }

    }
    /**
     * Receives the service when a row reports click type 2.
     */
    interface OnClickScheduled{
        fun onClickScheduled(service:Service)
    }
}
