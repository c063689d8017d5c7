package com.mivilin.freelink.data

import java.util.concurrent.ConcurrentHashMap

/**
 * SpamGuard — deux protections du maillage.
 *
 * 1) DÉDUPLICATION : on garde les IDs déjà vus (borne mémoire, les plus anciens
 *    sont supprimés en premier) et on ignore les doublons.
 *
 * 2) CONTRÔLE DE DÉBIT (anti-spam) : si un pair émet trop de messages sur une minute,
 *    on le BLOQUE localement.
 */
class SpamGuard(
    private val maxPerMinutePerSender: Int = 15,
    private val maxSeenIds: Int = 2000
) {
    // --- 1) Déduplication (set ordonné borné, supprime les plus anciens) ---
    private val seenIds = LinkedHashSet<String>()

    @Synchronized
    fun alreadySeen(id: String): Boolean {
        // A repeated id keeps its original position and is not refreshed.
        if (seenIds.contains(id)) return true
        seenIds.add(id)
        if (seenIds.size > maxSeenIds) {
            // LinkedHashSet iterates in insertion order, so this drops the oldest id and keeps the
            // size at maxSeenIds.
            val it = seenIds.iterator(); it.next(); it.remove()
        }
        return false
    }

    // --- 2) Anti-spam : fenêtre d'une minute par expéditeur, blocage au-delà du quota ---
    private val windowStart = ConcurrentHashMap<String, Long>()
    private val windowCount = ConcurrentHashMap<String, Int>()
    private val blocked = ConcurrentHashMap<String, Boolean>()

    fun isBlocked(senderId: String) = blocked[senderId] == true
    fun block(senderId: String) { blocked[senderId] = true }
    fun unblock(senderId: String) { blocked.remove(senderId) }

    /** true si le message peut être traité (expéditeur non bloqué et sous le quota). */
    @Synchronized
    fun allow(senderId: String): Boolean {
        // Blocked senders return before counting, and only unblock() clears the flag.
        if (isBlocked(senderId)) return false
        val now = System.currentTimeMillis()
        val start = windowStart.getOrPut(senderId) { now }
        // Fixed window, not sliding: it resets only once more than 60 s have passed since its
        // first message.
        if (now - start > 60_000L) {
            windowStart[senderId] = now
            windowCount[senderId] = 0
        }
        val count = (windowCount[senderId] ?: 0) + 1
        windowCount[senderId] = count
        // With the default of 15, the 16th message in one window blocks the sender.
        if (count > maxPerMinutePerSender) {
            block(senderId)
            return false
        }
        return true
    }
}
