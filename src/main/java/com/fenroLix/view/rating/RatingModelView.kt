/*
 * Forwards a star rating for the service it holds to RatingRepository and returns the repository's
 * LiveData result unchanged.
 */
package com.fenroLix.view.rating

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.fenroLix.apijson.repository.RatingRepository
import com.fenroLix.datamodel.Message
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.Service

class RatingModelView:ViewModel() {

    private val repository = RatingRepository()
    /**
     * Set this before calling sendRating; whatever it holds, null included, is passed to the
     * repository as is.
     */
    var service : Service? = null

    fun sendRating(rate:Int):LiveData<Resource<Message>>{
        Log.d("+sendRating", "ser${service?.id}")
        return repository.setRating(service, rate)
    }
}
