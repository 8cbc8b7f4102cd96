/*
 * A RecyclerView adapter that shows each Agrupation in agrupationList as a row inflated from
 * item_agrupation and reports taps to the listener. ViewHolder.bind fills the name and chooses the
 * logo: the ic_nearest icon for the nearest entry, the entry's logo URL through Picasso, or
 * im_logo when there is none. A row that is neither nearest nor able to pay is tinted light grey.
 */
package com.fenroLix.view.adapter

import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.Agrupation
import com.fenroLix.utils.ColorUtil
import com.squareup.picasso.Picasso

class AgrupationAdapter(private val agrupationList: ArrayList<Agrupation>, private val listener:(Agrupation)-> Unit): RecyclerView.Adapter<AgrupationAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_agrupation, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        return holder.bind(agrupationList[position],listener)
    }

    /**
     * The adapter reads agrupationList directly, so changes to the list appear only after one of
     * RecyclerView's notify calls.
     */
    override fun getItemCount(): Int =  agrupationList.size

    class ViewHolder(val view: View):RecyclerView.ViewHolder(view){

        /**
         * with(itemView) makes context and setOnClickListener refer to the row; view and itemView
         * are the same View handed to the constructor.
         */
        fun bind(agrupation: Agrupation, listener: (Agrupation) -> Unit) = with(itemView){
            view.findViewById<TextView>(R.id.name_agrupation).text = agrupation.name
            if (agrupation.isNearest){
                ColorUtil.tintImageViewCompact(
                    context,
                    R.color.colorPrimary,
                    view.findViewById<ImageView>(R.id.imagen_logo)
                )
                Picasso.get().load(R.drawable.ic_nearest).into(view.findViewById<ImageView>(R.id.imagen_logo))
            } else {
                // TextUtils.isEmpty is true for null too; with no logo any pending load is
                // cancelled and the row shows the default im_logo.
                if (!TextUtils.isEmpty(agrupation.logo)) {
                    view.findViewById<ImageView>(R.id.imagen_logo).colorFilter = null
                    Picasso.get().load(agrupation.logo)
                        .error(R.drawable.im_logo)
                        .into(view.findViewById<ImageView>(R.id.imagen_logo))
                } else {
                    Picasso.get().cancelRequest(view.findViewById<ImageView>(R.id.imagen_logo))
                    view.findViewById<ImageView>(R.id.imagen_logo).setImageResource(R.drawable.im_logo)
                }
            }
            // Holders are recycled, so both branches set the logo filter and the name colour.
            // Otherwise a greyed row would keep its grey when reused. For example,
            // isNearest=false, canPaycustomerPayment=false and a non-empty logo loads the URL,
            // then tints it light grey with grey text.
            if (agrupation.isNearest || agrupation.canPaycustomerPayment) {
                view.findViewById<ImageView>(R.id.imagen_logo).colorFilter = null
                view.findViewById<TextView>(R.id.name_agrupation).setTextColor(Color.BLACK)

            } else {
                ColorUtil.tintImageViewCompact(
                    context,
                    R.color.light_grey,
                    view.findViewById<ImageView>(R.id.imagen_logo)
                )
                view.findViewById<TextView>(R.id.name_agrupation)
                    .setTextColor(ContextCompat.getColor(context, R.color.light_grey))

            }

            // The listener is replaced on every bind, so a tap reports the row's current item and
            // not the one it held before recycling.
            setOnClickListener { listener(agrupation) }
        }

    }

}
