/*
 * At process start on Android 8.0 (API 26) and later, registers two notification channels under
 * the ids held as constants below, so both exist before anything posts to them.
 */
package com.mivilin.freelink

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

/**
 * FreeLinkApp — Application, création des canaux de notification.
 */
class FreeLinkApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Channels exist only from API 26; on older versions the block is skipped and
        // notifications need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)!!
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_MESH, "Maillage FreeLink",
                    NotificationManager.IMPORTANCE_LOW).apply {
                    description = "Service de maillage actif en arrière-plan"
                })
            // Default importance, unlike the low-importance mesh channel, lets transfer and
            // message notifications make sound.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_EVENTS, "Transferts et messages",
                    NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    companion object {
        const val CHANNEL_MESH = "freelink_mesh"
        const val CHANNEL_EVENTS = "freelink_events"
        const val SERVICE_ID = "com.mivilin.freelink.SERVICE"
    }
}
