/*
 * A RecyclerView row that plays an audio chat message from a local file and shows download or
 * upload state. bindAudio caches the row's views and resolves the file. initializeMediaPlayer must
 * succeed before onPlayAudio does anything. onPlayAudio starts a thread that copies the player
 * position into the seekbar and duration label. onPauseAudio keeps the player, while onStopAudio
 * releases it, so it must be initialized again before the next play. Downloads and uploads go
 * through ChatModelView. Their callbacks clear the downloader and uploader flags, and the setters
 * of those flags switch the progress view and the play button icon.
 */
package com.fenroLix.view.adapter

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenroLix.R
import com.fenroLix.datamodel.MessageReceived
import com.fenroLix.utils.FileUtils
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.utils.UtilsFunction.Companion.hide
import com.fenroLix.utils.UtilsFunction.Companion.longToast
import com.fenroLix.utils.UtilsFunction.Companion.show
import com.fenroLix.view.chat.ChatModelView
import java.io.File

class AudioViewHolder(val view: View, val modelView: ChatModelView): RecyclerView.ViewHolder(view){
    var message: MessageReceived? = null
    /**
     * True only between onPlayAudio and the next pause or stop.
     */
    var playing = false
    private var duration: TextView? = null
    private var date: TextView? = null
    var play: ImageButton? = null
    var progress: ProgressBar? = null
    private var seekbar: SeekBar? = null
    var file: File? = null
    /**
     * Starts true and is true again after onStopAudio. Play and pause set it false, so it
     * separates a paused player from a released one.
     */
    var stopPlayer = true
    private val audio : AudioManager = itemView.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Null until initializeMediaPlayer succeeds and again after onStopAudio; every playback method
     * checks it first.
     */
    private var mediaPlayer : MediaPlayer? = null

    fun bindAudio(message: MessageReceived) {
        // The file is named after the message, so it stays its own when rows shift; a null
        // service id throws here.
        file = FileUtils.getFileAudio(itemView.context, modelView.service?.id!!, "file_${message.clientMessageId}")
        this.message = message
        play = itemView.findViewById<ImageButton>(R.id.play_audio)
        // the progress view id comes from the flavour's own resources
        progress = itemView.findViewById<ProgressBar>(com.fenrolix.customer.etaxicb.R.id.progress)
        seekbar = itemView.findViewById<SeekBar>(R.id.seekbar)
        duration = itemView.findViewById<TextView>(R.id.duration)
        date = itemView.findViewById<TextView>(R.id.date)
        // The label starts at the message's full length. Playback overwrites it with the current
        // position, and onStopAudio restores it.
        message.body?.duration_ms?.toInt()?.let {
            duration?.text = UtilsFunction.convertCurrentDuration(
                it
            )
        }
        date?.text = UtilsFunction.getTimeStamChat(message.timestamp)
    }

    /**
     * True shows the progress view with the upload icon; false hides it and shows the play icon.
     */
    internal var uploader : Boolean = false
    set(value) {
        field = value
        if (value){
            progress?.show()
        }else{
            progress?.hide()
        }
        play?.setImage( if (value) {R.drawable.ic_baseline_file_upload_24}else{
            R.drawable.ic_baseline_play_arrow_24
        })
    }

    private var _downLoader : Boolean = false
    /**
     * When cleared, the icon is chosen by setOnPlay from whether the file exists, so a failed
     * download leaves the download icon.
     */
    internal var downloader : Boolean
        get() = _downLoader
        set(value) {
            _downLoader = value
            if (value)  progress?.show() else  { progress?.hide() }
            setOnPlay()
        }

    fun initializeMediaPlayer(){
        try{
            // MediaPlayer.create returns null when the file can't be prepared, which leaves
            // mediaPlayer null and makes play do nothing.
            mediaPlayer = MediaPlayer.create(itemView.context, Uri.fromFile(file))
            // Reaching the end calls onStopAudio, which releases the player.
            mediaPlayer?.setOnCompletionListener {
                onStopAudio()
            }
        }catch (e: Throwable){
            // a failed creation just leaves playback unavailable
        }
    }

    fun onPlayAudio(){
        // A silent music stream only produces a toast; playback still goes ahead.
        if (audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) itemView.context.longToast(R.string.up_volume)

        if (mediaPlayer != null){
            play?.setImage(R.drawable.ic_baseline_pause_24)
            // Duration and currentPosition are both in milliseconds, so the seekbar shares their
            // scale. For example, a 30000 ms clip at position 15000 puts the thumb halfway.
            mediaPlayer?.duration?.let{ setMaxProgress(it) }
            mediaPlayer?.start()
            playing = true
            stopPlayer = false
            currentProgress = true
            setCurrentProgress()
        }
    }

    fun onPauseAudio(){
        if (mediaPlayer != null){
            mediaPlayer?.pause()
            // Polling ends with the pause; the next play starts a new thread.
            stopCurrentProgress()
            play?.setImage(R.drawable.ic_baseline_play_arrow_24)
            playing = false
            stopPlayer = false
        }
    }

    fun onStopAudio(){
        if (mediaPlayer != null) {
            // The flag is cleared before the player is released, so the polling block stops
            // reading the position.
            currentProgress = false
            stopCurrentProgress()
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
            // A paused player already shows the play arrow from onPauseAudio.
            if (playing) play?.setImage(R.drawable.ic_baseline_play_arrow_24)
            message?.body?.duration_ms?.toInt()?.let {
                duration?.text = UtilsFunction.convertCurrentDuration(
                    it
                )
            }
            seekbar?.progress = 0
            playing = false
            stopPlayer = true
        }
    }

    fun setOnPlay(){
        play?.setImage( if (file != null && file!!.exists()) {
            R.drawable.ic_baseline_play_arrow_24
        } else{
            R.drawable.ic_download
        })
    }

    /**
     * The icons are set as the button background, not as its image.
     */
    private fun ImageButton.setImage(image : Int){
        this.setBackgroundResource(image)
    }

    private fun setMaxProgress(value : Int){
        seekbar?.progress = 0
        seekbar?.max = value
        // Seeking happens only when the user releases the thumb. Progress set from code goes to
        // the empty onProgressChanged.
        seekbar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seekBar?.let {
                    seek(seekBar.progress)
                }
            }
        })
    }

    private fun setProgressValue(value: Int){
        duration?.text = UtilsFunction.convertCurrentDuration(value)
        seekbar?.progress = value
    }

    private fun seek(position : Int){
        if (mediaPlayer != null) {
            mediaPlayer?.let { it.seekTo(position) }
        }
    }

    private var currentProgress = false
    private var runThreads: Thread? = null

    private fun setCurrentProgress(){
        // The block does nothing unless currentProgress is set and a player exists.
        runThreads = UtilsFunction.runThread(100) {
            if (currentProgress && mediaPlayer != null){
                mediaPlayer?.currentPosition?.let { setProgressValue(it) }
            }
        }
        // A new thread is built and started on each play.
        runThreads?.run { runThreads?.start() }
    }

    private fun stopCurrentProgress(){
        runThreads?.interrupt()
    }

    fun downLoadFile(url: String){
        // The download writes into file. Clearing downloader refreshes the icon through setOnPlay,
        // and on failure the message is shown as a toast; both view changes are posted with
        // runOnUiThread.
        modelView.downloadFileAudio(url, file){ value, message ->
            UtilsFunction.runOnUiThread {
                downloader = false
            }
            if (!value)  { UtilsFunction.runOnUiThread { itemView.context.longToast(message) }  }
        }
    }

    fun uploadFile(success : () -> Unit) {
        modelView.getUrlAudioChat(this){ value, message ->
            uploader = false
            // The uploader setter has just shown the play arrow, so a failure puts the upload icon
            // back before showing the toast.
            if (value) success() else {
                play?.setImage(R.drawable.ic_baseline_file_upload_24)
                itemView.context.longToast(message)
            }
        }
    }
}
