/*
 * Posts one notification whose tap opens MainActivity at the given URL through the EXTRA_URL
 * extra; the "events" channel is created before every post so the builder's channel id always
 * exists.
 */
package com.dalnelix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object Notifier {
    fun show(context: Context, id: Int, title: String, body: String, url: String) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel("events", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT))
        val open = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_URL, url)
        manager.notify(id, Notification.Builder(context, "events").setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title).setContentText(body)
            .setContentIntent(PendingIntent.getActivity(
                context, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            .build())
    }
}
