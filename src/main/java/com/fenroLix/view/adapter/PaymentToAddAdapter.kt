/*
 * Shows the payment types that can be added, with a single placeholder row while the list is
 * empty. getItemCount reports one row for an empty list, and getItemViewType picks LOADING or
 * EMPTY for it from the loading flag. onCreateViewHolder builds an EmptyHolder for both of those
 * types, and onBindViewHolder has it show a spinner or a message. When the list has entries, each
 * row shows a name and passes the tapped Payment to the listener.
 */
package com.fenroLix.view.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.Payment
import com.wang.avi.AVLoadingIndicatorView
import java.util.ArrayList

class PaymentToAddAdapter(private val arrayMethods : ArrayList<Payment>, private  val listener: (Payment) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    /**
     * The flag is read by getItemViewType and by EmptyHolder.bind. It only matters while
     * arrayMethods is empty.
     */
    var loading = true;

    companion object {
        val EMPTY = 0
        val ITEM = 1
        val LOADING = 3
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        Log.d("+viewType",""+viewType)
        when(viewType){
            // EMPTY and LOADING share one holder class, and bind tells them apart by the current
            // loading flag.
            EMPTY,LOADING -> {
                val inflater = LayoutInflater.from(parent.context)
                return EmptyHolder(inflater, parent)
            }
            else -> {
                val inflater = LayoutInflater.from(parent.context)
                return ViewHolder(inflater, parent)
            }
        }



    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder's class, not the position, decides how it is bound. An EmptyHolder only ever
        // sits at position 0 of an empty list.
        if (holder is EmptyHolder) {
            holder.bind(loading)
        }else{
            (holder as ViewHolder).text.text = arrayMethods[position].name
        }
    }

    override fun getItemCount(): Int {
        // An empty list still reports one row, which holds the placeholder.
        if(arrayMethods.size==0)
            return 1
        return arrayMethods.size
    }

    override fun getItemViewType(position: Int): Int {
        // For example, an empty list while loading is true gives LOADING, the same list once
        // loading is false gives EMPTY, and any non-empty list gives ITEM at every position.
        return when{
            arrayMethods.size==0 && !loading->EMPTY
            arrayMethods.size==0 && loading->LOADING
            else -> ITEM
        }
    }

    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.item_paymenttoadd_list_dialog, parent, false)) {
        internal val text = itemView.findViewById<TextView>(R.id.text)
        init {
            // The payment is looked up by the holder's position at the time of the click, not at
            // bind time, so a reused row reports the entry it shows now.
            text.setOnClickListener {
                listener
                        .invoke(arrayMethods[position])

            }
        }



    }
    inner class EmptyHolder(inflater: LayoutInflater, parent: ViewGroup) :
            RecyclerView.ViewHolder(inflater.inflate(R.layout.item_empty_paymenttoadd_list_dialog, parent, false)) {


        fun bind(loading: Boolean){
            Log.d("+LOADING",""+loading)
            // While loading, the spinner is visible and the message text is hidden but still takes
            // up space. Otherwise the spinner is removed from the layout and the message is shown.
            if (loading){
                itemView.findViewById<AVLoadingIndicatorView>(R.id.progressBar3).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.textView30).visibility = View.INVISIBLE

            }else{
                itemView.findViewById<AVLoadingIndicatorView>(R.id.progressBar3).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.textView30).visibility = View.VISIBLE
                }
            }
        }
}
