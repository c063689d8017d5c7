/*
 * Checks that Protocol gives back an equal Envelope for non-ASCII text, and that decode returns
 * null, not an exception, for bytes that are not JSON or that cannot become an Envelope.
 */
package com.mivilin.freelink.net

import com.mivilin.freelink.data.Envelope
import com.mivilin.freelink.data.MsgType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ProtocolTest {

    @Test fun envelopeRoundTrips() {
        val env = Envelope(type = MsgType.CHAT, fromId = "id", fromName = "Zoé", ttl = 3, text = "« salut » ✓")
        assertEquals(env, Protocol.decode(Protocol.encode(env)))
    }

    @Test fun badBytesGiveNull() {
        assertNull(Protocol.decode("pas du json".toByteArray()))
        assertNull(Protocol.decode("""{"id":"x","type":"AUTRE"}""".toByteArray()))
    }
}
