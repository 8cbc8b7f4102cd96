/*
 * Shows a list of account movements in a RecyclerView, one item_movement row per entry of the list
 * it is given. onCreateViewHolder inflates a row, and onBindViewHolder hands the movement at that
 * position to ViewHolder.bind, which fills in the concept name, the formatted timestamp, the
 * amount, the optional concept text and the icon. Since rows are reused, bind sets every visible
 * property on both branches of each choice.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.Movement
import com.fenroLix.utils.UtilsFunction
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.item_movement.view.*
import java.util.ArrayList

class MovementAdapter(private val movementList : ArrayList<Movement>) : RecyclerView.Adapter<MovementAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_movement, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(movementList[position])
    }

    override fun getItemCount(): Int {
        return movementList.size
    }

    class ViewHolder(val view: View): RecyclerView.ViewHolder(view) {
        fun bind(movement: Movement) {
            with(itemView) {
                textMovementConcept.text = movement.metaType?.name
                textMovementData.text = UtilsFunction.getTimeDataStam(movement.timestamp)
                textMovementAmount.text = movement.amount
                if( (movement.amount?.toDouble() ?: 0.0) < 0 ) {
                    textMovementAmount.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                } else {
                    textMovementAmount.setTextColor(ContextCompat.getColor(context, android.R.color.black))
                }
                // Both branches set visibility, so a reused row that showed a concept hides it
                // when the new movement has none.
                if (!movement.concept.isNullOrEmpty()) {
                    textViewConcept.visibility = View.VISIBLE
                    textViewConcept.text = movement.concept
                }else {
                    textViewConcept.visibility = View.GONE
                }


                // A null metaType or an empty iconUrl both fall to the built-in money icon. The
                // same drawable is also Picasso's error image when a load fails.
                if (!movement.metaType?.iconUrl.isNullOrEmpty() ){
                    Picasso.get().load(movement.metaType?.iconUrl)
                            .error(R.drawable.ic_movement_money)
                            .into(imgMovement)
                } else {
                    // A reused row drops the previous movement's icon and its pending load.
                    Picasso.get().cancelRequest(imgMovement)
                    imgMovement.setImageResource(R.drawable.ic_movement_money)
                }

                // The row's button is hidden on every bind, whatever the movement.
                imageButton2.visibility = View.INVISIBLE

                setOnClickListener {
                }
            }
        }

    }

}
