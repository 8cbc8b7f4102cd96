/*
 * Shows a modal rating dialog for a given Service, pre-filled with the customer's earlier rating
 * when there is one. Send hands the whole-star value to a fresh RatingModelView and observes the
 * returned LiveData with this object as lifecycle owner. On success it calls mListener, otherwise
 * it shows a toast, and in both cases it closes the dialog.
 */
package com.fenroLix.view.rating

import android.content.Context
import android.view.LayoutInflater
import android.widget.RatingBar
import android.widget.Toast

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.afollestad.materialdialogs.MaterialDialog
import com.fenroLix.R
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service

/**
 * Supplies its own lifecycle, started so that the rating LiveData observer is active, so the
 * rating can be observed outside a fragment or activity.
 */
class RatingDialog(private val context: Context, val mListener: () -> Unit) : LifecycleOwner {
    private val mLifecycleRegistry = LifecycleRegistry(this).apply { markState(Lifecycle.State.STARTED) }

    fun showRatingDialog(service: Service) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        val view = inflater!!.inflate(R.layout.dialog_rating, null)
        val ratingBar = view.findViewById<RatingBar>(com.fenrolix.customer.etaxicb.R.id.ratingBar)
        // Whole stars only, so the toInt in sendRating drops nothing: 4.0 is sent as 4.
        ratingBar.stepSize = 1f
        // A stored rate of 0 counts as no earlier rating and leaves the bar empty.
        if (service.rateCustomer != null && service.rateCustomer.rate != 0f) ratingBar.rating = service.rateCustomer.rate
        // Auto-dismiss is off, so tapping send keeps the dialog open until the result arrives;
        // cancel dismisses it explicitly.
        MaterialDialog.Builder(context)
            .customView(view, true)
            .negativeText(context.getString(R.string.dialog_rating_button_cancel))
            .onNegative(MaterialDialog.SingleButtonCallback { dialog, which -> dialog.dismiss() })
            .positiveText(context.getString(R.string.dialog_rating_button_send))
            .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                sendRating(dialog, service, ratingBar.rating)
            })
            .autoDismiss(false)
            .show()
    }

    private fun sendRating(dialog: MaterialDialog, service: Service, rate: Float) {
        // Built directly rather than through a ViewModelProvider, so it is a plain object used for
        // this one request.
        RatingModelView().apply { this.service = service }.sendRating(rate.toInt())
            .observe(this) { result ->
                if (result?.status === Resource.Status.SUCCESS) mListener()
                else Toast.makeText(context, "Error", Toast.LENGTH_SHORT).show()
                // Closed after either outcome.
                dialog.dismiss()
            }
    }

    /**
     * Observers registered with this owner see the registry's STARTED state.
     */
    override fun getLifecycle(): Lifecycle {
        return mLifecycleRegistry
    }
}
