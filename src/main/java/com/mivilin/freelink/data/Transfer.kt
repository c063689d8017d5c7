package com.mivilin.freelink.data

/** Un transfert de fichier en cours ou terminé (entrant ou sortant). */
data class Transfer(
    val id: Long,
    val peerName: String,
    val fileName: String,
    val sizeBytes: Long,
    val direction: TransferDirection,
    var progress: Int = 0,
    var state: TransferState = TransferState.EN_COURS
)
