package com.mivilin.freelink.data

/** Un téléphone du maillage. [connected]=true = lien direct actif. */
data class Peer(
    val endpointId: String,
    val displayName: String,
    var connected: Boolean = false,
    var lastSeen: Long = System.currentTimeMillis(),
    val hops: Int = 0,
    val edge: Boolean = false
)
