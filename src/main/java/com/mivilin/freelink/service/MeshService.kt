/*
 * Runs the shared mesh as a foreground service. onCreate fetches the process-wide MeshManager from
 * MeshManagerHolder. onStartCommand posts an ongoing notification that reopens MainActivity, then
 * starts the mesh. onDestroy stops it.
 */
package com.mivilin.freelink.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.mivilin.freelink.FreeLinkApp
import com.mivilin.freelink.net.MeshManager
import com.mivilin.freelink.ui.MainActivity

/**
 * Foreground Service qui maintient la connexion mesh active quand l'app passe
 * en arrière-plan ou que l'écran s'éteint.
 */
class MeshService : Service() {

    private lateinit var mesh: MeshManager

    override fun onCreate() {
        super.onCreate()
        // onCreate runs before any onStartCommand, so mesh is set before start() uses it.
        mesh = MeshManagerHolder.getOrCreate(applicationContext)

    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val contentPi = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notif: Notification = NotificationCompat.Builder(this, FreeLinkApp.CHANNEL_MESH)
            .setContentTitle("FreeLink actif")
            .setContentText("Maillage sans internet en cours — transfert et chat disponibles")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentIntent(contentPi)
            .setOngoing(true)
            .build()
        // Id 1 is reused on every start command, so repeated starts replace the same notification.
        startForeground(1, notif)

        mesh.start()

        return START_STICKY
    }

    override fun onDestroy() {
        // This stops the shared manager, but MeshManagerHolder still holds the same instance.
        mesh.stop()
        super.onDestroy()
    }
}
