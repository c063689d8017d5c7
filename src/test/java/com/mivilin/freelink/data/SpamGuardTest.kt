/*
 * Checks SpamGuard's bounded memory of seen ids, which forgets the oldest first, and its
 * per-sender limit, which blocks only the sender of the sixteenth call.
 */
package com.mivilin.freelink.data

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SpamGuardTest {

    @Test fun duplicatesAreSeenAndTheOldestIdsForgotten() {
        val guard = SpamGuard(maxSeenIds = 2)
        assertFalse(guard.alreadySeen("a"))
        assertTrue(guard.alreadySeen("a"))
        guard.alreadySeen("b")
        guard.alreadySeen("c")
        assertTrue(guard.alreadySeen("c"))
        // With room for two ids, adding b and c pushed a out, so a counts as new again.
        assertFalse(guard.alreadySeen("a"))
    }

    @Test fun theSixteenthMessageInAMinuteBlocksItsSender() {
        val guard = SpamGuard()
        repeat(15) { assertTrue(guard.allow("bavard")) }
        assertFalse(guard.allow("bavard"))
        assertTrue(guard.isBlocked("bavard"))
        assertTrue(guard.allow("autre"))
    }
}
