/*
 * Feeds a spinner from a list of recharge methods, using the same layout for the closed spinner
 * and its drop-down rows. Both paths go through one helper that reuses convertView when given and
 * sets the name text; count and items read the list passed in.
 */
package com.fenroLix.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.fenroLix.R
import com.fenroLix.datamodel.RechargePayment

/**
 * Recharge methods of the reload screen; each row shows the method's name.
 */
class PaymentReloadSpinnerAdapter(
    context: Context,
    private val layoutResource: Int,
    private val dataSource: ArrayList<RechargePayment>) : ArrayAdapter<RechargePayment>(context, layoutResource, dataSource) {

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): RechargePayment {
        return dataSource[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createView(position, convertView, parent)
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createView(position, convertView, parent)
    }

    private fun createView(position: Int, convertView: View?, parent: ViewGroup): View {
        // layoutResource must contain a TextView with id textAgrupationName, or the lookup below
        // fails.
        val view = convertView ?: LayoutInflater.from(context).inflate(layoutResource, parent, false)
        view.findViewById<TextView>(R.id.textAgrupationName).text = getItem(position).name
        return view
    }
}
