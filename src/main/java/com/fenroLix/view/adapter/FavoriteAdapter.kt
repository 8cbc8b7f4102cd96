/*
 * Shows saved favorites as rows with an icon, alias and address name. The default favorite gets a
 * star drawable tinted yellow, and every other favorite gets a favorite drawable tinted red. A tap
 * passes the favorite to the listener with false. A long press passes it with true and then flips
 * the favorite's own isSelected flag.
 */
package com.fenroLix.view.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.fenroLix.R
import com.fenroLix.datamodel.Favorite
import com.fenroLix.utils.ColorUtil

import java.util.ArrayList

import kotlinx.android.synthetic.main.item_favorite.view.*

class FavoriteAdapter(private val favoriteList: ArrayList<Favorite>,
                      private val listener: (Favorite, Boolean) -> Unit) :
        RecyclerView.Adapter<FavoriteAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_favorite, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        favoriteList[position].run {
            holder.bind(this, listener)
        }
    }

    override fun getItemCount(): Int = favoriteList.size

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The holder is constructed with view, so view and itemView are the same object here.
         * Listeners are set again on each bind because recycled holders would otherwise keep the
         * previous favorite's callbacks.
         */
        fun bind(favorite: Favorite, listener: (Favorite, Boolean) -> Unit) = with(itemView) {
            if (favorite.isDefaultFavorite) {
                view.imgMyFavorite.setImageResource(R.drawable.ic_star_white_24dp)
                ColorUtil.tintImageViewCompact(
                        itemView.context,
                        R.color.yellow,
                        view.imgMyFavorite
                )
            } else {
                view.imgMyFavorite.setImageResource(R.drawable.ic_favorite_24dp)
                ColorUtil.tintImageViewCompact(
                        itemView.context,
                        R.color.rojo_fenrolix,
                        view.imgMyFavorite
                )
            }
            view.aliasFavorite.setText(favorite.alias)
            view.completeDireccion.setText(favorite.address?.name)

            // The row's selected state comes from the model only at bind time. The long press
            // flips the model flag after the listener runs, so the row looks different only once
            // it is bound again.
            view.isSelected = favorite.isSelected
            setOnLongClickListener {
                listener(favorite, true)
                favorite.isSelected = !favorite.isSelected
                // Returning true consumes the long press, so the click listener does not also fire
                // for the same gesture.
                return@setOnLongClickListener true
            }
            setOnClickListener {
                listener(favorite, false)
            }
        }
    }
}
