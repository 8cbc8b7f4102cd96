/*
 * Exposes report submission to the UI: sendReport hands the multipart subject, content, optional
 * service and promo ids and optional file parts to a ServiceRepository owned by this ViewModel,
 * and returns its LiveData result.
 */
package com.fenroLix.view.report

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.fenroLix.apijson.repository.ServiceRepository
import com.fenroLix.datamodel.Resource
import com.fenroLix.datamodel.TicketResponse
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ReportViewModel : ViewModel() {

    private val serviceRepository = ServiceRepository()

    fun sendReport(
        subject: RequestBody,
        content: RequestBody,
        idService: RequestBody?,
        idPromo: RequestBody?,
        files: Array<out MultipartBody.Part?>?
    ): LiveData<Resource<TicketResponse>> {
        return serviceRepository.sendReport(subject, content, idService, idPromo, files)
    }
}
