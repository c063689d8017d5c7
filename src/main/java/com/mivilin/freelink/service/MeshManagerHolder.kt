package com.mivilin.freelink.service

import android.content.Context
import com.mivilin.freelink.net.MeshManager

/**
 * Singleton exposant l'instance unique de [MeshManager] à l'app entière.
 *
 * Le double-checked locking garantit qu'une seule instance est créée même si
 * plusieurs composants l'appellent au même instant.
 */
object MeshManagerHolder {

    /**
     * Makes the write below visible to the unlocked first read, so other threads stop seeing null
     * once it is created.
     */
    @Volatile
    private var instance: MeshManager? = null

    /**
     * Retourne l'instance partagée, la crée si elle n'existe pas encore.
     * Utilise applicationContext pour éviter toute fuite mémoire d'activité.
     */
    fun getOrCreate(context: Context): MeshManager =
        instance ?: synchronized(this) {
            // Checked again under the lock so a thread that waited here reuses the instance just
            // created.
            instance ?: MeshManager(context.applicationContext).also { instance = it }
        }

    /** Retourne l'instance sans en créer une (peut être null si elle n'a pas encore été créée). */
    fun peek(): MeshManager? = instance
}
