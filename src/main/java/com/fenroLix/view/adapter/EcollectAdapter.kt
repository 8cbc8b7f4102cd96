/*
 * Shows each Extra's description in a single TextView, building the closed view and the dropdown
 * row the same way. Item lookups and counts read the given list directly, so changes to that list
 * show up on the next refresh.
 */
package com.fenroLix.view.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.fenroLix.datamodel.Extra

class EcollectAdapter(context: Context, private val layoutResource: Int, private val dataSource: ArrayList<Extra>) :
    ArrayAdapter<Extra>(context, layoutResource, dataSource) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createViewFromResource(position, convertView, parent)
    }

    override fun getItem(position: Int): Extra {
        return dataSource[position]
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return createViewFromResource(position, convertView, parent)
    }

    private fun createViewFromResource(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled view is reused as it is; otherwise the layout is inflated. Either way the
        // layout's root must be a TextView, or the cast throws.
        val view: TextView = convertView as TextView? ?: LayoutInflater.from(context).inflate(layoutResource, parent, false) as TextView
        view.text = getItem(position).description
        return view
    }

    override fun getCount(): Int {
        return dataSource.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
