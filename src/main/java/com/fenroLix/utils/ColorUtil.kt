/*
 * Small helpers that resolve a color resource through ContextCompat and apply it as an image tint,
 * a background, a text color or a drawable filter. Each function takes a resource id, not a packed
 * color value, and changes only the view or drawable passed in.
 */
package com.fenroLix.utils

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat

import com.fenroLix.R

object ColorUtil {

    /*-------------------Change mColor imageView compt------------------------*/
    fun tintImageViewCompact(baseContext: Context, color: Int, view: ImageView) {
        // ImageViewCompat applies the tint on older API levels too; valueOf gives the same color
        // for every view state.
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(ContextCompat.getColor(baseContext, color)))
    }

    /*-------------------Change mColor imageButton------------------------*/
    fun tintImageButton(baseContext: Context, color: Int, view: ImageButton) {
        val newColor = ContextCompat.getColor(baseContext, color)
        ImageViewCompat.setImageTintList(view, ColorStateList.valueOf(newColor))
    }

    /*-------------------Change mColor backgroundImageView compt------------------------*/
    fun backgroundImageViewCompact(baseContext: Context, color: Int, view: ImageView) {
        view.setBackgroundColor(ContextCompat.getColor(baseContext, color))
    }

    /*-------------------Change mColor Text view------------------------*/
    fun tintText(baseContext: Context, color: Int, view: TextView) {
        view.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(baseContext, color)))
    }

    /*---------------------------set color for drawable start--------------------------------------*/
    fun setColorMenuItem(drawable: Drawable?, context: Context) {
        if (drawable != null) {
            // Mutating first keeps the filter off other drawables loaded from the same resource,
            // which share state by default.
            drawable.mutate()
            // BlendModeColorFilter exists from API 29; older versions use the deprecated
            // PorterDuff overload with the same SRC_ATOP mode.
            if (UtilsFunction.isAndroidQ()) {
                drawable.setColorFilter(BlendModeColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), BlendMode.SRC_ATOP))
            } else {
                @Suppress("DEPRECATION")
                drawable.setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
            }
        }
    }
}
