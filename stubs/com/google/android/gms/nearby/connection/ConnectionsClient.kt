// Stand-in for Google Play services' Nearby Connections (play-services-nearby is not served here),
// with only the members MeshManager calls. It stands for the radio: each client is one phone, and
// every client of one app process is in range of every other. They really find each other by
// service id, connect, and carry bytes and files; every callback is posted to the main Looper.
package com.google.android.gms.nearby.connection

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.random.Random

class Strategy private constructor() {
    companion object { val P2P_CLUSTER = Strategy() }
}

class AdvertisingOptions private constructor() {
    class Builder {
        /**
         * The strategy is ignored and the options carry none, whereas in Nearby Connections the
         * strategy set here decides the topology used by advertising and discovery.
         */
        fun setStrategy(strategy: Strategy) = this
        fun build() = AdvertisingOptions()
    }
}

class DiscoveryOptions private constructor() {
    class Builder {
        fun setStrategy(strategy: Strategy) = this
        fun build() = DiscoveryOptions()
    }
}

class DiscoveredEndpointInfo(val endpointName: String)

class ConnectionInfo(val endpointName: String)

class ConnectionResolution(val status: Status)

object ConnectionsStatusCodes { const val STATUS_OK = CommonStatusCodes.SUCCESS }

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}

class Payload private constructor(
    val id: Long, val type: Int, private val bytes: ByteArray?, internal val file: ParcelFileDescriptor?
) {
    fun asBytes() = bytes

    object Type { const val BYTES = 1; const val FILE = 2 }

    companion object {
        fun fromBytes(bytes: ByteArray) = Payload(Random.nextLong(), Type.BYTES, bytes, null)
        fun fromFile(pfd: ParcelFileDescriptor) = Payload(Random.nextLong(), Type.FILE, null, pfd)
        internal fun receivedFile(id: Long) = Payload(id, Type.FILE, null, null)
    }
}

class PayloadTransferUpdate(
    val payloadId: Long, val status: Int, val totalBytes: Long, val bytesTransferred: Long
) {
    object Status { const val SUCCESS = 1; const val FAILURE = 2; const val IN_PROGRESS = 3; const val CANCELED = 4 }
}

class ConnectionsClient internal constructor(private val context: Context) {

    private class Advert(val name: String, val serviceId: String, val callback: ConnectionLifecycleCallback)

    /** One side of a connection, requested or established. */
    private class Link(val peer: ConnectionsClient, val callback: ConnectionLifecycleCallback) {
        var payloads: PayloadCallback? = null
        var connected = false
    }

    private val endpointId = UUID.randomUUID().toString().take(8)
    private val main = Handler(Looper.getMainLooper())
    private val room = rooms.getOrPut(context) { mutableListOf() }.also { it += this }
    private var advert: Advert? = null
    private var discovery: Pair<String, EndpointDiscoveryCallback>? = null
    private val links = HashMap<String, Link>()

    fun startAdvertising(
        name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions
    ): Task<Void> {
        if (advert != null) return failed("already advertising")
        advert = Advert(name, serviceId, callback)
        others().filter { it.discovery?.first == serviceId }.forEach { it.found(this) }
        return Tasks.forResult(null)
    }

    fun stopAdvertising() {
        val ad = advert ?: return
        advert = null
        others().mapNotNull { it.discovery?.takeIf { d -> d.first == ad.serviceId } }
            .forEach { post { it.second.onEndpointLost(endpointId) } }
    }

    fun startDiscovery(
        serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions
    ): Task<Void> {
        if (discovery != null) return failed("already discovering")
        discovery = serviceId to callback
        others().filter { it.advert?.serviceId == serviceId }.forEach { found(it) }
        return Tasks.forResult(null)
    }

    fun stopDiscovery() { discovery = null }

    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> {
        val peer = others().find { it.endpointId == endpointId }
        val ad = peer?.advert ?: return failed("unknown endpoint")
        if (endpointId in links) return failed("already connected or pending")
        links[endpointId] = Link(peer, callback)
        peer.links[this.endpointId] = Link(this, ad.callback)
        post { callback.onConnectionInitiated(endpointId, ConnectionInfo(ad.name)) }
        post { ad.callback.onConnectionInitiated(this.endpointId, ConnectionInfo(name)) }
        return Tasks.forResult(null)
    }

    fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback): Task<Void> {
        val link = links[endpointId] ?: return failed("no such connection")
        val back = link.peer.links.getValue(this.endpointId)
        link.payloads = payloadCallback
        if (back.payloads != null) {
            link.connected = true
            back.connected = true
            val ok = ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_OK))
            post { link.callback.onConnectionResult(endpointId, ok) }
            post { back.callback.onConnectionResult(this.endpointId, ok) }
        }
        return Tasks.forResult(null)
    }

    fun sendPayload(endpointId: String, payload: Payload): Task<Void> {
        val link = links[endpointId]?.takeIf { it.connected } ?: return failed("not connected")
        val receiver = link.peer.links.getValue(this.endpointId).payloads!!
        if (payload.type == Payload.Type.BYTES) {
            post { receiver.onPayloadReceived(this.endpointId, payload) }
            return Tasks.forResult(null)
        }
        // A FILE payload: its bytes are copied into a new file of the receiving phone.
        post { receiver.onPayloadReceived(this.endpointId, Payload.receivedFile(payload.id)) }
        val sender = link.payloads!!
        val pfd = payload.file!!
        val total = pfd.statSize
        var done = 0L
        fun update(status: Int) {
            val u = PayloadTransferUpdate(payload.id, status, total, done)
            post { sender.onPayloadTransferUpdate(endpointId, u) }
            post { receiver.onPayloadTransferUpdate(this.endpointId, u) }
        }
        // The whole file is copied inside this call, before the Task is returned, and only the
        // callbacks wait for the Looper; the real sendPayload returns first and moves file bytes
        // in the background.
        try {
            val dest = File(link.peer.context.filesDir, "Nearby/$endpointId-${payload.id}")
            dest.parentFile!!.mkdirs()
            ParcelFileDescriptor.AutoCloseInputStream(pfd).use { input ->
                dest.outputStream().use { out ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        done += n
                        update(PayloadTransferUpdate.Status.IN_PROGRESS)
                    }
                }
            }
            update(PayloadTransferUpdate.Status.SUCCESS)
        } catch (e: IOException) {
            update(PayloadTransferUpdate.Status.FAILURE)
        }
        return Tasks.forResult(null)
    }

    /**
     * Only the links are dropped here, while the real stopAllEndpoints also stops advertising and
     * discovery.
     */
    fun stopAllEndpoints() {
        links.values.forEach { link ->
            link.peer.links.remove(endpointId)?.let { back -> post { back.callback.onDisconnected(endpointId) } }
        }
        links.clear()
    }

    private fun others() = room.filter { it !== this }

    private fun found(advertiser: ConnectionsClient) {
        val callback = discovery!!.second
        val ad = advertiser.advert!!
        post { callback.onEndpointFound(advertiser.endpointId, DiscoveredEndpointInfo(ad.name)) }
    }

    private fun post(callback: () -> Unit) { main.post(callback) }

    /**
     * Every failure here is DEVELOPER_ERROR with a text, whereas the real client reports Nearby
     * status codes such as STATUS_ALREADY_ADVERTISING or STATUS_ENDPOINT_UNKNOWN.
     */
    private fun failed(message: String): Task<Void> =
        Tasks.forException(ApiException(Status(CommonStatusCodes.DEVELOPER_ERROR, message)))

    private companion object {
        /** The phones in range of each other: every client of one app process. */
        val rooms = HashMap<Context, MutableList<ConnectionsClient>>()
    }
}
