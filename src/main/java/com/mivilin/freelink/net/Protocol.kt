/*
 * Converts an Envelope to and from UTF-8 JSON bytes, using the same seven keys in both directions.
 */
package com.mivilin.freelink.net

import com.mivilin.freelink.data.Envelope
import com.mivilin.freelink.data.MsgType
import org.json.JSONObject

/** Sérialisation JSON -> ByteArray. */
object Protocol {
    fun encode(e: Envelope): ByteArray {
        val o = JSONObject().apply {
            put("id", e.id); put("type", e.type.name); put("fromId", e.fromId)
            put("fromName", e.fromName); put("ts", e.ts); put("ttl", e.ttl); put("text", e.text)
        }
        return o.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * A missing key, a bad number or an unknown type name returns null; text is optional and
     * defaults to an empty string.
     */
    fun decode(bytes: ByteArray): Envelope? = try {
        val o = JSONObject(String(bytes, Charsets.UTF_8))
        Envelope(
            id = o.getString("id"), type = MsgType.valueOf(o.getString("type")),
            fromId = o.getString("fromId"), fromName = o.getString("fromName"),
            ts = o.getLong("ts"), ttl = o.getInt("ttl"), text = o.optString("text", "")
        )
    } catch (e: Exception) { null }
}
