/*
 * An ArrayAdapter for a spinner of Agrupation entries. Each entry shows its name and its balance,
 * formatted by UtilsFunction.getStringFormattedNoCurrencySmbol from the balance's currency and
 * amount. The closed spinner uses getView with the item_agrupation_balance_selected layout. Each
 * open dropdown row uses getDropDownView with item_agrupation_balance. Both read entries straight
 * from dataSource.
 */
package com.fenroLix.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.fenroLix.R
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.utils.UtilsFunction

class AgrupationSpinnerAdapter(
    context: Context,
    private val layoutResource: Int,
    private val dataSource: ArrayList<Agrupation>):ArrayAdapter<Agrupation>(context, layoutResource, dataSource) {

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        return createViewFromResource(position, convertView, parent)
    }

    /**
     * A new row is inflated only when there is no convertView to reuse. The text is rewritten on
     * every call.
     */
    private fun createViewFromResource(
        position: Int,
        convertView: View?,
        parent: ViewGroup?
    ): View {
        var converView = convertView
        if (converView == null) {
            val inflater = LayoutInflater.from(context)
            converView = inflater.inflate(R.layout.item_agrupation_balance, parent, false)
        }
        // A null balance passes null currency and amount to the formatter, which decides what is
        // shown.
        converView!!.findViewById<TextView>(R.id.textAgrupationName).text = getItem(position).name
        converView.findViewById<TextView>(R.id.textBalance)
            .setText(UtilsFunction.getStringFormattedNoCurrencySmbol(getItem(position).balance?.currency, getItem(position).balance?.balance))
        return converView
    }

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItem(position: Int): Agrupation {
        return dataSource[position]
    }

    /**
     * The id is just the position, so ids don't follow an entry if the list order changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createView(position, convertView, parent)
    }

    /**
     * This builds the same content as createViewFromResource, but in the layout used for the
     * selected entry.
     */
    private fun createView(position: Int, convertView: View?, parent: ViewGroup): View {
        var converView = convertView
        if (converView == null) {
            val inflater = LayoutInflater.from(context)
            converView =
                inflater.inflate(R.layout.item_agrupation_balance_selected, parent, false)
        }

        converView!!.findViewById<TextView>(R.id.textAgrupationName).text = getItem(position).name
        converView.findViewById<TextView>(R.id.textBalance)
            .setText(UtilsFunction.getStringFormattedNoCurrencySmbol(getItem(position).balance?.currency, getItem(position).balance?.balance))
        return converView
    }
}
