/*
 * Handles the broadcast that follows an update of this app. If Kiosk.isActive reports device-owner
 * rights, it only calls Kiosk.goHome to bring IRIS back to the front. Otherwise it creates the
 * notification channel on Android O and newer, builds a high-priority notification whose tap opens
 * MainActivity, and posts it under NOTIFICATION_ID, which dismiss cancels later.
 */
package de.talvifen.iris

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat

/**
 * Reacts to an update of IRIS.
 *
 * Kiosk: IRIS comes straight back to the front. Otherwise a notification reports the update and
 * opens IRIS when tapped.
 */
class PackageReplacedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored, so delivering another broadcast to this receiver does
        // nothing.
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        // Without the kiosk: notify about the update.
        if (!Kiosk.isActive(context)) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            // Channels exist only from API 26; on older versions NotificationCompat ignores the
            // channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL, context.getString(R.string.updated_channel),
                        NotificationManager.IMPORTANCE_HIGH),
                )
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every update,
            // and the mutability flag is required when targeting Android 12 and later.
            val open = PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                // Tapping the notification opens IRIS
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.updated_title))
                .setContentText(context.getString(R.string.updated_text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(open)
                .build()
            // Posting can throw SecurityException where notifications are not permitted; the
            // update is then only logged.
            try {
                manager.notify(NOTIFICATION_ID, notification)
            } catch (e: SecurityException) {
                Log.w("IRIS", "Benachrichtigung nach Update nicht erlaubt", e)
            }
            return
        }
        Kiosk.goHome(context)
    }

    companion object {
        private const val CHANNEL = "update"
        const val NOTIFICATION_ID = 1

        /** Removes the update notification. */
        fun dismiss(context: Context) =
            context.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }
}
