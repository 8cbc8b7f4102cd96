/*
 * Shows a paged list of past services, backed by a ViewModel scoped to the host activity. When the
 * view is created it builds the list and asks for the page at offset "0". Scrolling to the last
 * item asks for the next page, using the current list size as the offset. A card tap goes to the
 * host through OnClickServiceHistory, and a pay tap either starts a non-cash payment at once or
 * opens a payments dialog. A dialog payment sets isPayProcess, so the next onResume asks for the
 * refreshed service, which then replaces its match in the list.
 */
package com.fenroLix.view.servicesHistory

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service
import com.fenroLix.utils.PaymentUtil
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.adapter.ServiceHistoryAdapter
import com.fenroLix.view.dialogs.DialogPayments

class ServicesHistoryFragment : Fragment() {

    /**
     * The adapter is built over this same list, so every change made here shows once the adapter
     * is notified.
     */
    private val arrayService = ArrayList<Service>()
    private var isLoadingData = false
    private var adapter: ServiceHistoryAdapter? = null
    private var mListener: OnClickServiceHistory? = null

    private lateinit var modelView: ServiceHistoryModelView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because the owner is the activity, values such as isPayProcess outlive this fragment's
        // view.
        activity?.let { modelView = ViewModelProvider(it).get(ServiceHistoryModelView::class.java) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_services_history, container, false)
    }

    override fun onViewCreated(v: View, savedInstance: Bundle?) {
        super.onViewCreated(v, savedInstance)
        initRecycler()
        getServiceHistory("0")

        //IS SHOW SERVICE DETAIL
        modelView.isShowDetailService().observe(viewLifecycleOwner) {
            // Acts only on a successful result that has a non-empty id and a currency.
            if (it?.status == Resource.Status.SUCCESS && !TextUtils.isEmpty(it.data?.id)) {
                if (it.data?.currency != null) {
                    UtilsFunction.getStringFormattedCurrency(it.data.currency, it.data.numericAmounts?.numericTotal)
                }
            }
        }

        //UPDATE INFO
        modelView.isUpdateInfo().observe(viewLifecycleOwner) {
            if (it == true) {
                // When the update flag turns true, the refreshed service is swapped in by matching
                // id.
                modelView.updateService().observe(viewLifecycleOwner) { service ->
                    if (service?.status == Resource.Status.SUCCESS && service.data != null) {
                        for (item in arrayService) {
                            if (item.id == service.data.id) {
                                // The index is read before the removal so the refreshed item goes
                                // back into the same slot. The break right after the change stops
                                // iteration over a list that was just modified, which would
                                // otherwise throw ConcurrentModificationException.
                                val i = arrayService.indexOf(item)
                                arrayService.remove(item)
                                arrayService.add(i, service.data)
                                adapter?.notifyDataSetChanged()
                                // Clearing both flags stops the next onResume from asking for the
                                // same update again.
                                modelView.update(false)
                                modelView.isPayProcess = false
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    private fun getServiceHistory(offsetPage: String) {
        modelView.getServiceList(offsetPage).observe(viewLifecycleOwner) {
            // Only a successful result that carries data counts as a page; anything else takes the
            // failure branch.
            if (it?.status == Resource.Status.SUCCESS && it.data != null) {
                // The first page, asked again by a new view, replaces what the fragment kept.
                if (offsetPage == "0") arrayService.clear()
                if (it.data.isEmpty()) {
                    // An empty page only hides the loading row and adds nothing.
                    adapter?.setLoading(false)
                } else {
                    arrayService.addAll(it.data)
                    adapter?.notifyDataSetChanged()
                    isLoadingData = false
                }

                // If the first page is empty, size is 0, so the empty-state view is shown and the
                // list is hidden; any later page that adds items reverses this.
                if (arrayService.size == 0) {
                    requireView().findViewById<View>(R.id.emptyServices).visibility = View.VISIBLE
                    requireView().findViewById<RecyclerView>(R.id.recyclerService).visibility = View.GONE
                } else {
                    requireView().findViewById<View>(R.id.emptyServices).visibility = View.GONE
                    requireView().findViewById<RecyclerView>(R.id.recyclerService).visibility = View.VISIBLE
                }
            } else {
                // A failed page may be asked for again by the next scroll to the end.
                isLoadingData = false
                adapter?.setLoading(false)
                adapter?.notifyDataSetChanged()
                // The toast text comes from the error and may be null.
                Toast.makeText(context, it?.error?.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun initRecycler() {
        val context = requireContext()
        val linearLayoutManager: LinearLayoutManager

        adapter = ServiceHistoryAdapter(context, arrayService) { selectedServiceItem: Service, option: Boolean ->
            if (option) {
                //PAY SELECT
                paymentMethod(selectedServiceItem)
            } else {
                //CLICK CARD
                mListener?.onClickService(selectedServiceItem)
            }
        }

        linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        requireView().findViewById<RecyclerView>(R.id.recyclerService).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerService).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerService).addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val totalCount = recyclerView.layoutManager?.itemCount
                // isLoadingData blocks a second request while a page is in flight. It is reset
                // when a non-empty page arrives or a page fails, so after an empty page no further
                // pages are requested.
                if (!isLoadingData) {
                    // Adding one turns the last visible index into a count. For example, with 10
                    // items and index 9 visible, 10 equals itemCount, so offset "10" is requested.
                    val lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition() + 1
                    if (totalCount == lastVisibleItemPosition) {
                        val offset: String = arrayService.size.toString()
                        isLoadingData = true
                        adapter?.setLoading(true)
                        getServiceHistory(offset)
                    }
                }
            }
        })
    }

    private fun paymentMethod(selectedServiceItem: Service) {
        // A method other than cash goes straight to PaymentUtil; a null method or "cash" opens the
        // payments dialog.
        if (selectedServiceItem.paymentMethod != null && "cash" != selectedServiceItem.paymentMethod?.className) {
            val paymentUtil = PaymentUtil(requireContext(), selectedServiceItem)
            // The tip falls back to 0 when either the amounts or the tip is missing.
            val tip: Float = if (selectedServiceItem.numericAmounts == null)
                0f
            else
                selectedServiceItem.numericAmounts?.numericTip ?: 0f

            paymentUtil.launchPayment(selectedServiceItem.paymentMethod, tip, selectedServiceItem.id)
        } else
            showPayments(selectedServiceItem)
    }

    private fun showPayments(service: Service) {
        val idService = service.id
        if (context != null && idService != null) {
            // A true result from the dialog records the service and sets isPayProcess, so onResume
            // later asks for its update.
            val payments = DialogPayments(requireContext(), service) {
                if (it) {
                    modelView.setSelectedService(service)
                    modelView.isPayProcess = true
                }
            }
            modelView.getPaymentAvailable(idService).observe(viewLifecycleOwner) {
                if (it?.status == Resource.Status.SUCCESS && it.data != null) {
                    // The dialog is shown only while the activity is at least RESUMED; a result
                    // that arrives otherwise is dropped.
                    if (activity?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true)
                        payments.showPaymentsDialog(it.data)
                } else {
                    // The default text is used unless the error carries its own message.
                    var message = getString(R.string.service_finished_error_getting_payments)
                    val errorMessage = it?.error?.message
                    if (errorMessage != null)
                        message = errorMessage
                    UtilsFunction.showDialogAlert(context, "", message)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning from a payment started through the dialog triggers the update observed in
        // onViewCreated.
        if (modelView.isPayProcess)
            modelView.update(true)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement OnClickServiceHistory; any other context makes
        // attachment throw.
        mListener = if (context is OnClickServiceHistory) {
            context
        } else {
            throw RuntimeException("$context must implement OnClickServiceHistory")
        }
    }

    interface OnClickServiceHistory {
        fun onClickService(service: Service)
    }
}
