/*
 * Runs two or three phones in one test process against the Nearby client in stubs, where every
 * client is in range of every other. Phone A is the app's own MeshManager, started from the
 * screen's switch; the others are extra clients. Each test acts through the UI or through raw
 * Nearby calls, then idles the main Looper so the posted discovery, connection and payload
 * callbacks run. It then checks both the screen and the managers' state flows. The tests cover the
 * peer list, chat both typed and relayed, and a file sent through the system picker.
 */
package com.mivilin.freelink

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import com.mivilin.freelink.data.Envelope
import com.mivilin.freelink.data.MsgType
import com.mivilin.freelink.data.TransferDirection
import com.mivilin.freelink.data.TransferState
import com.mivilin.freelink.net.MeshManager
import com.mivilin.freelink.net.Protocol
import com.mivilin.freelink.service.MeshManagerHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Phone A is the app on screen; phone B is a second MeshManager in range. */
class MeshTest : AppTest() {

    /**
     * All discovery and connection callbacks wait on the main Looper, so one idle() runs the whole
     * chain and B is connected to A when this returns.
     */
    private fun twoPhones(): MeshManager {
        switchMeshOn()
        val b = MeshManager(app).apply { start() }
        idle()
        return b
    }

    @Test fun peersAreListedAndLeave() {
        // A connected peer comes as a new list, so the flow emits it.
        val connected = mutableListOf<List<Boolean>>()
        // With Dispatchers.Unconfined the collector runs in the emitting thread at each emission,
        // so every list the flow gives is recorded without idling.
        MeshManagerHolder.peek()!!.peers.onEach { connected += it.map { p -> p.connected } }
            .launchIn(CoroutineScope(Dispatchers.Unconfined))
        val b = twoPhones()
        // Only the latest list is checked: B as A's single peer, and connected.
        assertEquals(listOf(true), connected.last())
        compose.onNodeWithText(b.myName).assertExists()
        compose.onNodeWithText("direct").assertExists()
        b.stop()
        // B's leaving reaches A through callbacks posted to the main Looper, so the list is
        // checked only after idle().
        idle()
        compose.onNodeWithText(b.myName).assertDoesNotExist()
        compose.onNodeWithText("Aucun appareil FreeLink détecté", substring = true).assertExists()
    }

    @Test fun chatTypedOnOnePhoneShowsOnTheOther() {
        val b = twoPhones()
        compose.onNodeWithText("Chat").performClick()
        // Three spaces and then Envoyer: B's single message below shows the blank text was not
        // sent, and performTextReplacement replaces the spaces rather than appending to them.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        compose.onNodeWithContentDescription("Envoyer").performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement("Bonjour")
        compose.onNodeWithContentDescription("Envoyer").performClick()
        idle()
        compose.onNodeWithText("Moi: Bonjour").assertExists()
        assertEquals(listOf("Bonjour"), b.messages.value.map { it.envelope.text })
        // The receiving copy has mine false; A shows its own copy with the "Moi: " prefix.
        assertFalse(b.messages.value.single().mine)
    }

    @Test fun chatFromAThirdPhoneIsRelayedOnce() {
        val b = twoPhones()
        val a = MeshManagerHolder.peek()!!
        // Phone C connects to A alone.
        val c = Nearby.getConnectionsClient(app)
        val toC = mutableListOf<Envelope>()
        val payloads = object : PayloadCallback() {
            override fun onPayloadReceived(endpointId: String, payload: Payload) {
                // Every payload from A is decoded; a CHAT among them would be A sending C's
                // message back to it.
                toC += Protocol.decode(payload.asBytes()!!)!!
            }
            override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
        }
        val lifecycle = object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
                c.acceptConnection(endpointId, payloads)
            }
            override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {}
            override fun onDisconnected(endpointId: String) {}
        }
        var aId = ""
        c.startDiscovery(FreeLinkApp.SERVICE_ID, object : EndpointDiscoveryCallback() {
            override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
                // Other advertisers may be found under the same service id; C asks only A for a
                // connection, so anything B receives has come through A.
                if (info.endpointName == a.myName) { aId = endpointId; c.requestConnection("C", endpointId, lifecycle) }
            }
            override fun onEndpointLost(endpointId: String) {}
        }, DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
        idle()
        // Each send is idled at once, so A handles the three envelopes one after another, in
        // order.
        fun send(env: Envelope) { c.sendPayload(aId, Payload.fromBytes(Protocol.encode(env))); idle() }

        val chat = Envelope(type = MsgType.CHAT, fromId = "C", fromName = "C", text = "Salut")
        send(chat)
        // The same envelope twice, so both copies have one id; the checks below expect A to show
        // and relay it once.
        send(chat)
        // With ttl 0, A still shows this message, but the single message on B shows it is not
        // passed on.
        send(Envelope(type = MsgType.CHAT, fromId = "C", fromName = "C", ttl = 0, text = "Dernier saut"))

        compose.onNodeWithText("Chat").performClick()
        compose.onNodeWithText("Pair (via relais): Salut").assertExists()
        compose.onNodeWithText("Pair (via relais): Dernier saut").assertExists()
        // Two messages on A: "Salut" once despite the duplicate, and "Dernier saut".
        assertEquals(2, a.messages.value.size)
        val relayed = b.messages.value.single().envelope
        assertEquals(chat.id, relayed.id)
        // B's copy keeps the id of C's envelope and arrives with ttl 5, though C's envelope was
        // built with Envelope's default ttl.
        assertEquals(5, relayed.ttl)
        // A relays to B but sends no chat back to C, the phone it came from.
        assertTrue(toC.none { it.type == MsgType.CHAT })
    }

    /** Sending and receiving a file: the picker answers with a content URI, as the host does. */
    @Test fun fileSentFromTheScreenIsReceived() {
        val b = twoPhones()
        // 200 000 bytes take four 64 KiB reads in the Nearby client (3 × 65536 = 196608, plus
        // 3392), so progress updates come before SUCCESS. The % 251 pattern makes a shifted or cut
        // copy fail contentEquals.
        val bytes = ByteArray(200_000) { (it % 251).toByte() }
        val file = File(app.filesDir, "photo.jpg").apply { writeBytes(bytes) }
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is declared and one of its paths covers filesDir.
        val uri = FileProvider.getUriForFile(app, "com.mivilin.freelink.fileprovider", file)
        compose.onNodeWithText("Fichiers").performClick()
        compose.onNodeWithText("Envoyer un fichier").performClick()
        screen.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            // The picker's result is handed to the activity's pending GET_CONTENT request as if
            // the user had picked the file.
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        idle()
        compose.onNodeWithText("photo.jpg").assertExists()
        compose.onNodeWithText("TERMINE • 100%").assertExists()

        val received = b.transfers.value.single()
        assertEquals(TransferDirection.RECEIVE, received.direction)
        assertEquals("photo.jpg", received.fileName)
        assertEquals(bytes.size.toLong(), received.sizeBytes)
        assertEquals(TransferState.TERMINE, received.state)
        // The Nearby client writes a received file under filesDir/Nearby of the receiver's
        // context; both phones share the app's context, so the one file there is B's copy.
        val stored = File(app.filesDir, "Nearby").listFiles()!!.single()
        assertTrue(bytes.contentEquals(stored.readBytes()))
    }
}
