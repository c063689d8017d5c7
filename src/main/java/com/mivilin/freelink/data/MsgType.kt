package com.mivilin.freelink.data

/** Types d'événements transportés dans l'enveloppe. */
enum class MsgType { CHAT, FILE_OFFER, FILE_ACCEPT, PING }
