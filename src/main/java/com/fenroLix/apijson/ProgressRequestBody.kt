/*
 * Streams a file as an OkHttp request body in fixed chunks and posts every change of whole percent
 * to a listener on the main thread.
 */
package com.fenroLix.apijson

import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.FileInputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * File request body that reports its upload progress, as a percentage, to listener on the main
 * thread. index tells the listener which file of a multi-file upload is being sent.
 */
class ProgressRequestBody(
    private val index: Int,
    private val contentType: MediaType?,
    private val file: File,
    private val listener: UploadCallBacks
) : RequestBody() {

    interface UploadCallBacks {
        fun onProgressUploadFile(fileIndex: Int, percentage: Int)
    }

    override fun contentType(): MediaType? = contentType

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val fileLength = file.length()
        val buffer = ByteArray(BUFFER_SIZE)
        // writeTo runs on the thread executing the call, so progress is posted to the main looper.
        val handler = Handler(Looper.getMainLooper())
        var uploaded = 0L
        // -1 matches no real percentage, so the first chunk always reports.
        var lastPercentage = -1
        FileInputStream(file).use { input ->
            var read = input.read(buffer)
            while (read != -1) {
                sink.write(buffer, 0, read)
                uploaded += read
                // Long arithmetic happens before toInt: after 2048 of 3000 bytes, 204800 / 3000
                // gives 68; a zero length reads as 100 instead of dividing by zero.
                val percentage = if (fileLength > 0) (100 * uploaded / fileLength).toInt() else 100
                // Posting only on change caps callbacks at 101 per write, however large the file.
                if (percentage != lastPercentage) {
                    lastPercentage = percentage
                    handler.post { listener.onProgressUploadFile(index, percentage) }
                }
                read = input.read(buffer)
            }
        }
    }

    companion object {
        private const val BUFFER_SIZE = 2048
    }
}
