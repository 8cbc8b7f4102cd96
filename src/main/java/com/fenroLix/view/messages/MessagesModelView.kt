/*
 * Holds the message chosen in the inbox and wraps each message call as LiveData of Resource. Every
 * call goes through enqueue, which sends the Retrofit call and posts either the body or the
 * server's error. Because the model view is scoped to the activity, a message set by the list
 * fragment is the one the detail and reply screens read. Each call creates a new LiveData, so
 * observers see only that one request's answer.
 */
package com.fenroLix.view.messages

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.fenroLix.FenrolixApplication
import com.fenroLix.R
import com.fenroLix.apijson.ApiServiceConexion
import com.fenroLix.apijson.ErrorUtils
import com.fenroLix.datamodel.Error
import com.fenroLix.datamodel.Messages
import com.fenroLix.datamodel.MessagesList
import com.fenroLix.datamodel.ReplyMessage
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.ResponseModel

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shared by MessagesActivity and its fragments: the selected message and the inbox calls.
 */
class MessagesModelView : ViewModel() {

    /**
     * Kept private so only setSelectedMessage changes the selection, while readers get the
     * read-only selectedMessage.
     */
    private val selectedMessageM = MutableLiveData<Messages>()
    val selectedMessage: LiveData<Messages> = selectedMessageM

    fun setSelectedMessage(message: Messages) {
        selectedMessageM.value = message
    }

    /**
     * A null offset asks for the first page.
     */
    fun getMessages(offset: String?): LiveData<Resource<MessagesList>> =
        enqueue(ApiServiceConexion.apiService?.getMessagesListing(offset))

    fun getMessageDetail(id: String): LiveData<Resource<Messages>> =
        enqueue(ApiServiceConexion.apiService?.getMessageDetails(id))

    /**
     * The result is not observed; the list shows the new state on its next load.
     */
    fun readedMessage(id: String) {
        // The returned LiveData is dropped, so failures go unnoticed here.
        enqueue(ApiServiceConexion.apiService?.putMessageReaded(id))
    }

    fun replyMessage(reply: ReplyMessage): LiveData<Resource<Messages>> =
        enqueue(ApiServiceConexion.apiService?.replyMessage(reply))

    fun deleteMessage(id: String): LiveData<Resource<ResponseModel>> =
        enqueue(ApiServiceConexion.apiService?.deleteMessage(id))

    private fun <T> enqueue(call: Call<T>?): LiveData<Resource<T>> {
        val data = MutableLiveData<Resource<T>>()
        // A null apiService means no call is sent, and the LiveData never gets a value.
        call?.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                // A success with an empty body is reported as an error.
                if (response.isSuccessful && response.body() != null) {
                    data.value = Resource.success(response.body())
                } else {
                    data.value = Resource.error(Error(ErrorUtils.validateError(response, "error"), response.code()))
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                // Network failures use code 500 and the localized connection message, or the
                // throwable's text without a context.
                data.value = Resource.error(Error(FenrolixApplication.context?.getString(R.string.failed_conexion) ?: t.message.toString(), 500))
            }
        })
        return data
    }
}
