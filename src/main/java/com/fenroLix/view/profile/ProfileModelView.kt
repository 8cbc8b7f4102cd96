/*
 * Updates the signed-in client's profile and deletes the account through UserRepository.
 * updateProfile sends the name, plus the image at absolutePathCamera as a multipart part when that
 * path is set. On a successful reply, the returned Client is copied into prefs and
 * FenrolixApplication.client before observers receive the result. Because user reads
 * FenrolixApplication.client on every access, it then shows the new values.
 */
package com.fenroLix.view.profile

import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.fenroLix.FenrolixApplication
import com.fenroLix.prefs
import com.fenroLix.apijson.repository.UserRepository
import com.fenroLix.datamodel.Client
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel
import com.fenroLix.utils.UtilsFunction
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ProfileModelView : ViewModel() {

    private val profileRepository: UserRepository = UserRepository()
    var absolutePathCamera: String? = null

    val user: Client?
        get() = FenrolixApplication.client

    fun updateProfile(name: String, avatar: String, logo: String): LiveData<Resource<Client>> {
        // The image part's form field name depends on the account kind: "logo" for a company and
        // "avatar" otherwise, including when no client is loaded.
        val type : String = if (FenrolixApplication.client?.isCompany == true) "logo" else "avatar"

        var filePart: MultipartBody.Part? = null
        absolutePathCamera?.let {
            val file = File(it)
            val reqFile: RequestBody = RequestBody.create(MediaType.parse("image/*"), file)
            filePart = MultipartBody.Part.createFormData(type, file.name, reqFile)
        }

        val nameP: RequestBody = RequestBody.create(MediaType.parse("text/plain"), name)
        val map = HashMap<String, RequestBody>()
        map["name"] = nameP
        map["avatar"] = nameP

        // Transformations.map runs only while the returned LiveData is observed, so the stored
        // client is updated only if the caller observes the result.
        return Transformations.map(profileRepository.updateProfile(nameP, filePart)) {
            if (it.status == Resource.Status.SUCCESS && it.data != null){
                updateData(it.data)
            }
            it
        }
    }

    /**
     * prefs store empty strings in place of nulls, while FenrolixApplication.client keeps the nulls
     * as received.
     */
    private fun updateData(data: Client) {
        prefs.nameClient = data.name ?: ""
        prefs.company = data.isCompany
        prefs.logoClient = data.logo ?: ""
        prefs.avatarClient = data.avatar ?: ""

        FenrolixApplication.client?.name = data.name
        FenrolixApplication.client?.isCompany = data.isCompany
        FenrolixApplication.client?.logo = data.logo
        FenrolixApplication.client?.avatar = data.avatar

        UtilsFunction.updateListClients(data)
    }

    fun deleteUser(): LiveData<Resource<ResponseModel>> {
        return profileRepository.deleteUser()
    }
}
