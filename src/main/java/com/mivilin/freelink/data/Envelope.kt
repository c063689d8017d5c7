package com.mivilin.freelink.data

import java.util.UUID

/**
 * Envelope — enveloppe d'un message/événement du maillage.
 *
 * - [id]  : UUID unique.
 * - [ttl] : durée de vie en "sauts".
 */
data class Envelope(
    val id: String = UUID.randomUUID().toString(),
    val type: MsgType,
    val fromId: String,
    val fromName: String,
    val ts: Long = System.currentTimeMillis(),
    var ttl: Int = 6,
    val text: String = ""
)
