/*
 * Wraps the password-reminder request. Each call sends the email and the permalink from
 * UtilsFunction to the repository, and returns the repository's LiveData, replacing the one kept
 * from the previous call.
 */
package com.fenroLix.view.rememberpass

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.fenroLix.apijson.repository.RememberPassRepository
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.utils.UtilsFunction

class RememberPassModelView: ViewModel() {

    private var rememberPass: LiveData<Resource<ResponseModel>>? = null

    private val rememberPassRepository = RememberPassRepository()

    fun rememberPassword(email: String): LiveData<Resource<ResponseModel>>? {
        if (rememberPass == null) {
            rememberPass = MutableLiveData()
        }

        val permalink = UtilsFunction.getPermalink()
        rememberPass = rememberPassRepository.rememberPass(email, permalink)

        return rememberPass
    }

}
