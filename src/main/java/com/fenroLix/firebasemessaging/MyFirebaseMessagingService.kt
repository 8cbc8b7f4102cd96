/*
 * Receives Firebase Cloud Messaging pushes, turns their data fields into in-app broadcasts and
 * system notifications, and forwards new registration tokens to the backend. onMessageReceived is
 * the entry point. Any data payload first triggers a general update broadcast, and its action
 * field then picks an extra broadcast or a chat notification built by the two-argument
 * sendNotification. A notification payload whose data also carries an id goes to the RemoteMessage
 * overload, which routes taps by click action. Both builders post with notification id 0, so a
 * newer notification replaces the one currently shown.
 */
package com.fenroLix.firebasemessaging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import androidx.core.app.NotificationCompat

import com.fenroLix.R
import com.fenroLix.apijson.repository.TokenRepository
import com.fenroLix.prefs
import com.fenroLix.utils.Constant
import com.fenroLix.utils.UtilsFunction
import com.fenroLix.view.messages.MessagesActivity
import com.fenroLix.view.servicesHistory.ServicesHistoryActivity
import com.fenroLix.view.wallet.WalletActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: ${remoteMessage.from}")
        // Only data payloads drive broadcasts; a message with no data fields skips this whole
        // block.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "++Message data payload: " + remoteMessage.data)
            // Sent for every data message before the action is checked, so listeners refresh even
            // for actions not handled below.
            sendUpdateBroadCast(Constant.UPDATE_SERVICE_BROADCAST)
            // A missing action key gives null, which matches none of the three comparisons, so
            // only the general update broadcast goes out.
            val action = remoteMessage.data[Constant.TAG_ACTION]
            if (action == Constant.ACTION_IN_PROCESS) {
                sendUpdateBroadCast(Constant.IN_PROCESS_BROADCAST)
            }
            if (action == Constant.ACTION_MESSAGE) {
                val subject = remoteMessage.data[Constant.TAG_SUBJECT]
                // The title joins the app name and the new-message string with " - "; a missing
                // subject leaves the notification without body text.
                sendNotification(getString(R.string.app_name) + " - " + getString(R.string.new_message), subject)
            }
            if (action == Constant.ACTION_CANCEL_SCHEDULED) {
                sendUpdateBroadCast(Constant.UPDATE_SCHEDULED_BROADCAST)
            }
        }

        // Both conditions must hold: a notification payload whose data lacks an id shows nothing
        // from this service.
        if (remoteMessage.notification != null && remoteMessage.data.containsKey("id")) {
            Log.d(TAG, "Message Notification Body: ${remoteMessage.notification?.body}")
            sendNotification(remoteMessage)
        }

        super.onMessageReceived(remoteMessage)
    }

    private fun sendUpdateBroadCast(action: String) {
        // Implicit broadcast with only an action string and no extras; receivers must register for
        // the matching Constant value.
        sendBroadcast(Intent(action))
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param message FCM message received.
     */
    private fun sendNotification(message: RemoteMessage) {
        // Title, body and click action come from the notification payload; only the id and action
        // used for routing come from the data map.
        val clickAction = message.notification?.clickAction
        val title: String? = message.notification?.title
        val messageBody: String? = message.notification?.body
        val channelId = getString(R.string.default_notification_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val context = this

        val notificationBuilder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true)
            .setContentTitle(title ?: context.getString(R.string.app_name))
            .setSound(defaultSoundUri)
            .setContentText(messageBody)
            .setStyle(NotificationCompat.BigTextStyle().bigText(messageBody))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.color = Color.RED
        }
        when {
            clickAction != null && clickAction == "wallet" -> {
                val i = Intent(context, WalletActivity::class.java)
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                notificationBuilder.setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        0,
                        i,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }
            clickAction != null &&
                    (clickAction == "pay"
                            || clickAction == "rate") -> {
                // The extras carry the service id and the data action, which can differ from the
                // click action that chose this branch.
                val bundle = Bundle()
                bundle.putString("id", message.data["id"])
                bundle.putString(
                    Constant.TAG_ACTION,
                    message.data[Constant.TAG_ACTION]
                )
                val intent = Intent(context, ServicesHistoryActivity::class.java)
                intent.putExtras(bundle)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The request code is the id's hashCode, so pending intents for different ids stay
                // separate and FLAG_UPDATE_CURRENT only overwrites extras of one with the same id;
                // a null id hashes to 0.
                notificationBuilder.setContentIntent(
                    PendingIntent.getActivity(
                        context,
                        message.data["id"].hashCode(),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }
        }

        val notificationManager = getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as NotificationManager


        //Android O and later require a notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Chat messages have a channel of their own, so this one's importance does not hold
            // them back.
            val notChannel = NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT)
            // Calling this again with an existing channel id does not add a second channel, so it
            // can run on every notification.
            notificationManager.createNotificationChannel(notChannel)  //channel Id,channel friendly name, importance

        }

        notificationManager.notify(0, notificationBuilder.build())
    }


    /**
     * FCM calls this when the registration token is first created and whenever it later changes.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        sendRegistrationToServer(token)
    }

    /**
     * Drops the token without sending it when it is empty or when no session token is stored;
     * nothing here keeps it for a later attempt.
     */
    private fun sendRegistrationToServer(token: String) {
        // send token to the backend server
        val tokenRepository = TokenRepository()
        //EVALUATE  IF TOKEN IS EMPTY
        if (!TextUtils.isEmpty(token)) {
            //EVALUATE IF USER IS LOGIN
            if (!TextUtils.isEmpty(prefs.token)) {
                tokenRepository.sendToken(token)
                println("new token $token")
            }
        }
    }

    companion object {
        private const val TAG = "++ " + "MyFirebaseMsgService"
    }


    /**
     * Chat-message notification: it always opens MessagesActivity on tap, uses high priority and
     * posts to the separate messages channel.
     */
    private fun sendNotification(title: String?, msg: String?) {
        // Its own channel: the importance of an existing channel cannot be raised
        val channelId = getString(R.string.default_notification_channel_id) + "_messages"
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val context = this

        val notificationBuilder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_HIGH) // used below API 26; the channel importance applies from API 26
                .setAutoCancel(true)
                .setContentTitle(title)
                .setSound(defaultSoundUri)
                .setContentText(msg)
                .setStyle(NotificationCompat.BigTextStyle().bigText(msg))

        notificationBuilder.color = Color.RED

        val i = Intent(context, MessagesActivity::class.java)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 is shared with the wallet intent, but the target activities differ, so
        // the two pending intents do not replace each other.
        notificationBuilder.setContentIntent(
                PendingIntent.getActivity(
                        context,
                        0,
                        i,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
        )

        val notificationManager = getSystemService(
                Context.NOTIFICATION_SERVICE
        ) as NotificationManager

        //Android O and later require a notification channel.
        if (UtilsFunction.isAndroidO()) {
            //IMPORTANCE_HIGH enables heads-up notifications
            val notChannel = NotificationChannel(
                    channelId,
                    "Channel messages",
                    NotificationManager.IMPORTANCE_HIGH
            )
            // Created before notify so that the first message on API 26 and later has a channel to
            // post to.
            notificationManager.createNotificationChannel(notChannel)
        }

        notificationManager.notify(0, notificationBuilder.build())
    }
}
