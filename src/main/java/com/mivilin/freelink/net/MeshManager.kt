/*
 * Runs a Nearby Connections mesh in which each device both advertises and discovers under one
 * service id, requests a connection to every endpoint it finds and accepts every connection
 * offered. Connected endpoints live in peerMap, which feeds the peers flow and picks the targets
 * for every send. Incoming bytes are decoded by Protocol into envelopes, filtered by SpamGuard,
 * shown as chat and relayed onward with a lower ttl. File payloads are matched to an earlier
 * FILE_OFFER through pendingFiles, and transfer updates rewrite the matching entry in the
 * transfers flow; start() must be called before peers can appear.
 */
package com.mivilin.freelink.net

import android.content.Context
import android.net.Uri
import android.util.Log
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.mivilin.freelink.data.ChatMessage
import com.mivilin.freelink.data.Envelope
import com.mivilin.freelink.data.MsgType
import com.mivilin.freelink.data.Peer
import com.mivilin.freelink.data.SpamGuard
import com.mivilin.freelink.data.Transfer
import com.mivilin.freelink.data.TransferDirection
import com.mivilin.freelink.data.TransferState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.util.UUID

/**
 * Cœur du maillage : APIs Nearby Connections (advertising + discovery + callbacks),
 * avec un protocole JSON par-dessus (voir Protocol.kt).
 *
 * 3 canaux :
 *  1. BYTES  -> messages chat + signalisation (Payload.fromBytes).
 *  2. FILES  -> transfert de fichiers (Payload.fromFile).
 *  3. STATUT -> PayloadTransferUpdate pour la barre de progression en direct.
 */
class MeshManager(private val context: Context) {

    companion object { private const val TAG = "FreeLinkMesh" }

    /** Le service id doit matcher entre émetteur et récepteur. */
    private val SERVICE_ID = "com.mivilin.freelink.SERVICE"
    /**
     * P2P_CLUSTER lets a device hold several connections in both directions at once, which relay()
     * needs in order to forward beyond direct neighbours.
     */
    private val STRATEGY = Strategy.P2P_CLUSTER

    /**
     * The first 8 characters of a fresh random UUID, so the id changes on every new instance; it
     * is sent as fromId, which SpamGuard uses for rate limiting.
     */
    val myId: String = UUID.randomUUID().toString().take(8)
    /**
     * It is read when advertising starts and when a connection is requested, so a rename after
     * start() only reaches new requests and envelopes.
     */
    var myName: String = "Membre-" + myId.take(4)   // pseudo

    private val client = Nearby.getConnectionsClient(context)
    private val spamGuard = SpamGuard()

    // États observés par l'UI
    private val _peers = MutableStateFlow<List<Peer>>(emptyList())
    val peers: StateFlow<List<Peer>> = _peers.asStateFlow()
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()
    private val _transfers = MutableStateFlow<List<Transfer>>(emptyList())
    val transfers: StateFlow<List<Transfer>> = _transfers.asStateFlow()

    /**
     * Keyed by endpointId and kept in insertion order; an entry is added with connected=false at
     * initiation and flipped to true only on a successful result.
     */
    private val peerMap = LinkedHashMap<String, Peer>()           // endpointId -> Peer
    /**
     * Filled on the sending side by sendFile and on the receiving side by FILE_OFFER, so that a
     * FILE payload can be labelled with its real name and size.
     */
    private val pendingFiles = HashMap<Long, Pair<String, Long>>()// payloadId -> (filename, size)
    private var transferIdSeq = 0L
    /** Vrai entre start() et stop() : l'écran recréé relit l'état du maillage. */
    var running = false
        private set
    /**
     * Advertising and discovery start as asynchronous tasks whose failures are only logged, so
     * running can be true even when neither of them started.
     */
    fun start() {
        running = true
        startAdvertising()
        startDiscovery()
    }

    /**
     * The map and the peers flow are cleared right away rather than through onDisconnected, while
     * messages and transfers are kept.
     */
    fun stop() {
        running = false
        client.stopAdvertising()
        client.stopDiscovery()
        client.stopAllEndpoints()
        peerMap.clear()
        _peers.value = emptyList()
    }

    // --- Advertising / Discovery ---

    private fun startAdvertising() {
        val opts = AdvertisingOptions.Builder().setStrategy(STRATEGY).build()
        // myName becomes the endpoint name that other devices read from info.endpointName.
        client.startAdvertising(myName, SERVICE_ID, connectionLifecycleCallback, opts)
            .addOnFailureListener { Log.e(TAG, "advertising échoué", it) }
    }

    private fun startDiscovery() {
        val opts = DiscoveryOptions.Builder().setStrategy(STRATEGY).build()
        client.startDiscovery(SERVICE_ID, endpointDiscoveryCallback, opts)
            .addOnFailureListener { Log.e(TAG, "découverte échouée", it) }
    }

    /**
     * Since both sides are discovering, two devices may each request a connection to the other.
     */
    private val endpointDiscoveryCallback = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            // À la découverte, on demande la connexion.
            client.requestConnection(myName, endpointId, connectionLifecycleCallback)
        }
        override fun onEndpointLost(endpointId: String) {
            peerMap.remove(endpointId); publishPeers()
        }
    }

    private val connectionLifecycleCallback = object : ConnectionLifecycleCallback() {
        // The peer is recorded before the result arrives, so the UI can list it as not yet
        // connected.
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            // Acceptation automatique, sans PIN à saisir.
            client.acceptConnection(endpointId, payloadCallback)
            peerMap[endpointId] = Peer(endpointId, info.endpointName, false)
            publishPeers()
        }
        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            if (result.status.statusCode == ConnectionsStatusCodes.STATUS_OK) {
                // Only an existing entry is updated; a success for an endpoint that was already
                // removed adds nothing.
                peerMap[endpointId]?.let { peerMap[endpointId] = it.copy(connected = true) }
                publishPeers()
                // The ping has ttl 0, and on the receiving side it only goes through the dedup and
                // rate checks.
                sendPing(endpointId)
            } else {
                peerMap.remove(endpointId); publishPeers()
            }
        }
        override fun onDisconnected(endpointId: String) {
            peerMap.remove(endpointId); publishPeers()
        }
    }

    // --- Réception ---

    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            when (payload.type) {
                Payload.Type.BYTES -> {
                    // Null bytes or JSON that cannot be decoded are dropped without notice.
                    val bytes = payload.asBytes() ?: return
                    val envelope = Protocol.decode(bytes) ?: return
                    handleIncoming(envelope, fromEndpointId = endpointId)
                }
                Payload.Type.FILE -> {
                    // If the offer has not been handled yet, the transfer falls back to "fichier"
                    // with a size of 0.
                    val meta = pendingFiles[payload.id]
                    val transfer = Transfer(
                        id = payload.id,
                        peerName = peerMap[endpointId]?.displayName ?: "Inconnu",
                        fileName = meta?.first ?: "fichier",
                        sizeBytes = meta?.second ?: 0L,
                        direction = TransferDirection.RECEIVE
                    )
                    _transfers.value = _transfers.value + transfer
                }
                else -> {}
            }
        }
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {
            // The product is computed as a Long before toInt, so large files do not overflow; for
            // example, 512 of 2048 bytes gives 25. A totalBytes of zero or less gives 0.
            val percent = if (update.totalBytes > 0)
                (100 * update.bytesTransferred / update.totalBytes).toInt() else 0
            // Only the entry whose id equals payloadId changes, so updates for chat bytes match
            // nothing, and the sending side also sees progress because sendFile used payload.id.
            _transfers.value = _transfers.value.map {
                if (it.id == update.payloadId) it.copy(
                    progress = percent,
                    state = when (update.status) {
                        PayloadTransferUpdate.Status.SUCCESS -> TransferState.TERMINE
                        PayloadTransferUpdate.Status.FAILURE -> TransferState.ECHEC
                        // A canceled transfer is shown as refused.
                        PayloadTransferUpdate.Status.CANCELED -> TransferState.REFUSE
                        else -> TransferState.EN_COURS
                    }
                ) else it
            }
        }
    }

    /** Traitement + re-diffusion (maillage) + dédup + garde-fous. */
    private fun handleIncoming(env: Envelope, fromEndpointId: String) {
        // Dedup runs before the rate check, so repeated copies of a message do not use up the
        // sender's allowance.
        if (spamGuard.alreadySeen(env.id)) return                 // dédup du flooding
        if (!spamGuard.allow(env.fromId)) return                  // anti-saturation

        when (env.type) {
            MsgType.CHAT -> {
                // The origin endpoint is excluded so the message is not sent straight back the way
                // it came.
                _messages.value = _messages.value + ChatMessage(env, mine = false, viaMesh = true)
                relay(env, exclude = fromEndpointId)
            }
            MsgType.FILE_OFFER -> {
                // limit = 3 keeps colons in the name; for example, "42:1024:a:b.txt" gives
                // payloadId 42, size 1024 and name "a:b.txt". Offers are not relayed.
                val (payloadId, size, fileName) = env.text.split(":", limit = 3)
                pendingFiles[payloadId.toLong()] = fileName to size.toLong()
            }
            else -> {}
        }
    }

    /** Renvoie le message à tous nos voisins sauf celui dont il vient (multi-sauts). */
    private fun relay(env: Envelope, exclude: String) {
        // An envelope that arrives with ttl 0 is shown but not forwarded any further.
        if (env.ttl <= 0) return
        val forwarded = env.copy(ttl = env.ttl - 1)
        // The encoding is done once, but each peer gets its own Payload object.
        val bytes = Protocol.encode(forwarded)
        peerMap.values.filter { it.connected && it.endpointId != exclude }
            .forEach { client.sendPayload(it.endpointId, Payload.fromBytes(bytes)) }
    }

    private fun sendPing(endpointId: String) {
        val ping = Envelope(type = MsgType.PING, fromId = myId, fromName = myName, ttl = 0)
        client.sendPayload(endpointId, Payload.fromBytes(Protocol.encode(ping)))
    }

    // --- Envoi (API appelée par l'UI) ---

    /** Envoi d'un chat en diffusion maillage : à TOUS nos voisins directs, qui relaient. */
    fun sendChat(text: String) {
        // With ttl 6, hops one through six forward with ttl 5 down to 0, so a message can reach
        // peers up to seven hops away.
        val env = Envelope(type = MsgType.CHAT, fromId = myId, fromName = myName, ttl = 6, text = text)
        // The own id is marked as seen, so copies relayed back to this device are dropped; the
        // return value is not needed.
        spamGuard.alreadySeen(env.id)
        _messages.value = _messages.value + ChatMessage(env, mine = true)
        val bytes = Protocol.encode(env)
        peerMap.values.filter { it.connected }
            .forEach { client.sendPayload(it.endpointId, Payload.fromBytes(bytes)) }
    }

    /** Envoi d'un fichier vers un voisin. */
    fun sendFile(endpointId: String, uri: Uri, fileName: String, sizeBytes: Long) {
        // The descriptor is handed to Payload.fromFile, which streams the file from it.
        val pfd = context.contentResolver.openFileDescriptor(uri, "r")!!
        val payload = Payload.fromFile(pfd)
        pendingFiles[payload.id] = fileName to sizeBytes
        _transfers.value = _transfers.value + Transfer(
            payload.id, peerMap[endpointId]?.displayName ?: "Inconnu",
            fileName, sizeBytes, TransferDirection.SEND
        )
        // Annonce d'abord au destinataire le nom et la taille du fichier (payloadId:taille:nom).
        val offer = Envelope(type = MsgType.FILE_OFFER, fromId = myId, fromName = myName, ttl = 0,
            text = "${payload.id}:$sizeBytes:$fileName")
        // The offer goes out first so that the receiver can fill pendingFiles before the file
        // payload is reported.
        client.sendPayload(endpointId, Payload.fromBytes(Protocol.encode(offer)))
        client.sendPayload(endpointId, payload)
    }

    /**
     * Connected peers come first; the sort is stable, so peers keep their insertion order within
     * each group.
     */
    private fun publishPeers() { _peers.value = peerMap.values.sortedByDescending { it.connected } }
}
