package com.mivilin.freelink.data

/** Message de discussion (enveloppe + flag "venu de moi" + flag de relais). */
data class ChatMessage(
    val envelope: Envelope,
    val mine: Boolean = false,
    val viaMesh: Boolean = false
)
