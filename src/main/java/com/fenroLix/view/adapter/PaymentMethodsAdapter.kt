/*
 * Lists the user's payment methods with a switch to pick the default and a delete button, followed
 * by one footer row. The adapter has one more position than there are payments, and the last
 * position is the footer; getItemViewType and onBindViewHolder both test for position ==
 * paymentList.size. Row actions go back through the single listener as the payment plus an action
 * code, MARK_DEFAULT or DELETE. The isEditedMode and isProcesMode flags are read only while
 * binding, so rows already on screen keep their old look until they are bound again.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.Payment
import com.fenroLix.utils.ColorUtil
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.item_payment_available.view.*
import java.util.ArrayList

class PaymentMethodsAdapter(private val paymentList : ArrayList<Payment>, private val listener: (Payment, Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    var isProcesMode = false
    var isEditedMode = false


    /**
     * MARK_DEFAULT and DELETE are the action codes passed to the listener, and FOOTER and ITEM are
     * the view types.
     */
    companion object {
        val MARK_DEFAULT = 10
        val DELETE = 11
        val FOOTER = 1
        val ITEM = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == FOOTER )
            return FooterHolder(inflater.inflate(R.layout.item_footer_payments, parent, false), paymentList)
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_payment_available, parent, false))
    }

    /**
     * For example, with 3 payments, positions 0 to 2 bind payment rows and position 3 binds the
     * footer. The casts hold only while this test matches getItemViewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (position) {
            paymentList.size -> {
                (holder as FooterHolder).bind()
            }
            else -> {
                (holder as ViewHolder).bind(isEditedMode, isProcesMode, paymentList[position], listener)
            }
        }
    }

    override fun getItemCount(): Int {
        // The extra row is the footer, so an empty list still shows one row.
        return paymentList.size+1
    }

    override fun getItemViewType(position: Int): Int {
        return when (position) {
            paymentList.size -> FOOTER
            else -> ITEM
        }
    }

    class FooterHolder(val view: View, val paymentList : ArrayList<Payment>): RecyclerView.ViewHolder(view){
        /**
         * The text comes from the first payment marked default. "prepaid" and the two card
         * gateways each get their own string, and any other className, or having no default at
         * all, leaves the text empty.
         */
        fun  bind(){
            var footerValue = ""
            for (data in paymentList){
                if(data.default){
                    footerValue = when(data.className){
                        "prepaid" -> {
                            view.context.getString(R.string.payment_method_alert_wallet)
                        }
                        "redsys", "ecollect" ->{
                            view.context.getString(R.string.paymets_fragment_footer)
                        }
                        else -> {
                            ""
                        }
                    }
                    break
                }
            }
            view.findViewById<TextView>(R.id.textViewPaymentInfo).text = footerValue
        }
    }

    class ViewHolder(val view: View): RecyclerView.ViewHolder(view) {

        fun bind(isEditedMode: Boolean,isProcesMode: Boolean,payment: Payment, listener: (Payment, Int) -> Unit) {
            with(itemView) {
                nameMethod.text = payment.name
                switchMethod.isChecked = payment.default
                // The default method's switch can't be clicked, so it can't be turned off from its
                // own row; only another row can become the default.
                switchMethod.isClickable = !payment.default
                // The listener is set only on a clickable switch, because setOnClickListener makes
                // a view clickable again and would undo the line above.
                if (switchMethod.isClickable) {
                    switchMethod.setOnClickListener {
                        listener.invoke(payment, MARK_DEFAULT)
                    }
                }
                deleteButton.setOnClickListener {
                    listener.invoke(payment, DELETE)
                }
                // The expiry shows as the month string, a slash, then the year as text, and only
                // when the month is non-empty; otherwise the field is removed from the layout.
                if (payment.expiresDate != null && payment.expiresDate?.month != null
                        && payment.expiresDate!!.month!!.isNotEmpty()) {
                    expirateDateMethod.text = payment.expiresDate!!.month.plus("/")
                            .plus("${payment.expiresDate!!.year}")
                    expirateDateMethod.visibility = View.VISIBLE
                } else
                    expirateDateMethod.visibility = View.GONE
                if (payment.image != null && payment.image!!.isNotEmpty()) {
                    Picasso.get().load(payment.image)
                            .error(R.drawable.ic_credit_card_black_24dp)
                            .into(imageTypeMethod)
                    // The tint goes on the image view itself, so it also applies to the error
                    // drawable. The else branch clears it, so a reused row doesn't keep it.
                    ColorUtil.tintImageViewCompact(context, R.color.colorPrimary, imageTypeMethod)
                } else {
                    // A reused row drops the previous payment's image, its pending load and its tint.
                    Picasso.get().cancelRequest(imageTypeMethod)
                    imageTypeMethod.setImageResource(R.drawable.ic_credit_card_black_24dp)
                    ImageViewCompat.setImageTintList(imageTypeMethod, null)
                }
                // A payment in process shows only the spinner in either mode. Otherwise, edit mode
                // hides the switch and shows delete only when canBeDeleted is true, and normal
                // mode shows the switch and hides delete.
                if (isEditedMode ) {
                    if (payment.isProcess) {
                        progressBarPayment.visibility = View.VISIBLE
                        switchMethod.visibility = View.INVISIBLE
                        deleteButton.visibility = View.INVISIBLE
                    } else {
                        progressBarPayment.visibility = View.GONE
                        switchMethod.visibility = View.INVISIBLE
                        if (payment.canBeDeleted) {
                            deleteButton.visibility = View.VISIBLE
                        } else
                            deleteButton.visibility = View.INVISIBLE
                    }
                } else {
                    if (payment.isProcess) {
                        progressBarPayment.visibility = View.VISIBLE
                        switchMethod.visibility = View.INVISIBLE
                        deleteButton.visibility = View.INVISIBLE
                    } else {
                        progressBarPayment.visibility = View.GONE
                        switchMethod.visibility = View.VISIBLE
                        deleteButton.visibility = View.INVISIBLE
                    }
                }
            }
        }

    }
}
