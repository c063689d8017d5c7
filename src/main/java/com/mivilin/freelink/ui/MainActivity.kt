/*
 * Gets a shared MeshManager, tracks whether every runtime permission Nearby Connections needs has
 * been granted, and passes Compose callbacks that start or stop MeshService, request permissions
 * and open the file picker. FreeLinkScreen collects the mesh's peer, message and transfer flows as
 * state and shows one of three tabs chosen from a bottom navigation bar. A picked document's name
 * and size are read through the content resolver, then the document is sent to each peer marked
 * connected at that moment. The permission flag is checked again after every permission dialog, so
 * the warning card and the switch follow it.
 */
package com.mivilin.freelink.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.mivilin.freelink.data.ChatMessage
import com.mivilin.freelink.data.Peer
import com.mivilin.freelink.data.Transfer
import com.mivilin.freelink.net.MeshManager
import com.mivilin.freelink.service.MeshManagerHolder
import com.mivilin.freelink.service.MeshService

/** Écran principal : le maillage partagé de l'app, les autorisations, le service et le sélecteur de fichier. */
class MainActivity : ComponentActivity() {

  /**
   * Assigned in onCreate before setContent, so the UI callbacks and sendFile, which only run from
   * that UI, see it initialised.
   */
  private lateinit var mesh: MeshManager
  /**
   * Held as Compose state so that changing it after the permission dialog recomposes the screen
   * with the new value.
   */
  private val granted = mutableStateOf(false)

  /**
   * Registered in a field initialiser because result launchers must be registered before the
   * activity is started.
   */
  private val permissionRequest =
      registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // The per-permission result map is ignored and all of PERMISSIONS is checked again, so the
        // flag is true only when every entry is held.
        granted.value = hasPermissions()
      }

  /**
   * GetContent yields null when the user cancels, and then nothing is sent.
   */
  private val filePicker =
      registerForActivityResult(ActivityResultContracts.GetContent()) { uri -> uri?.let(::sendFile) }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    mesh = MeshManagerHolder.getOrCreate(this)
    // Recomputed on every onCreate, so a permission revoked in system settings shows again after
    // the activity is recreated.
    granted.value = hasPermissions()
    // The same intent is reused to start and stop, so both target MeshService.
    val service = Intent(this, MeshService::class.java)
    setContent {
      FreeLinkScreen(
          granted = granted.value,
          onRequestPermissions = { permissionRequest.launch(PERMISSIONS) },
          onStartMesh = { ContextCompat.startForegroundService(this, service) },
          onStopMesh = { stopService(service) },
          onPickFile = { filePicker.launch("*/*") },
          mesh = mesh,
      )
    }
  }

  private fun hasPermissions() =
      PERMISSIONS.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

  /** Envoie le document choisi, sous son nom et sa taille, à chaque voisin connecté. */
  private fun sendFile(uri: Uri) {
    // These defaults stay in place when the query returns null or the cursor has no rows, so an
    // unnamed document is sent as "fichier" with a size of 0.
    var name = "fichier"
    var size = 0L
    contentResolver.query(uri, null, null, null, null)?.use {
      if (it.moveToFirst()) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the provider does not expose
        // the column.
        name = it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))
        size = it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE))
      }
    }
    // Reads the current snapshot of the peer list and makes one sendFile call per connected peer
    // with the same uri; with no connected peer nothing is sent.
    mesh.peers.value.filter { it.connected }.forEach { mesh.sendFile(it.endpointId, uri, name, size) }
  }

  companion object {
    /** Les autorisations d'exécution dont Nearby Connections a besoin à ce niveau de SDK. */
    private val PERMISSIONS = buildList {
      // Fine location is always requested, so the array is never empty. On API 33, for example, it
      // holds five permissions: location, the three Bluetooth ones and nearby Wi-Fi.
      add(Manifest.permission.ACCESS_FINE_LOCATION)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        add(Manifest.permission.BLUETOOTH_ADVERTISE)
        add(Manifest.permission.BLUETOOTH_CONNECT)
        add(Manifest.permission.BLUETOOTH_SCAN)
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.NEARBY_WIFI_DEVICES)
    }.toTypedArray()
  }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FreeLinkScreen(
    granted: Boolean,
    onRequestPermissions: () -> Unit,
    onStartMesh: () -> Unit,
    onStopMesh: () -> Unit,
    onPickFile: () -> Unit,
    mesh: MeshManager,
) {
  // Index 0 is Pairs, 1 is Chat and 2 is Fichiers; remember keeps it across recompositions but not
  // across activity recreation.
  val tab = remember { mutableStateOf(0) }
  // Read from the mesh when the screen is (re)created, then set from the switch.
  val meshOn = remember { mutableStateOf(mesh.running) }
  // Each collectAsState recomposes the screen when its flow emits a new list.
  val peers by mesh.peers.collectAsState()
  val messages by mesh.messages.collectAsState()
  val transfers by mesh.transfers.collectAsState()

  Scaffold(
      topBar = { TopAppBar(title = { Text("FreeLink") }) },
      bottomBar = {
        NavigationBar {
          NavigationBarItem(
              selected = tab.value == 0, onClick = { tab.value = 0 }, label = { Text("Pairs") }, icon = {})
          NavigationBarItem(
              selected = tab.value == 1, onClick = { tab.value = 1 }, label = { Text("Chat") }, icon = {})
          NavigationBarItem(
              selected = tab.value == 2,
              onClick = { tab.value = 2 },
              label = { Text("Fichiers") },
              icon = {})
        }
      },
  ) { padding ->
    Column(modifier = Modifier.padding(padding).fillMaxSize().padding(12.dp)) {
      // The card stays until every permission is granted; the switch below is disabled until then
      // as well.
      if (!granted) {
        Card(modifier = Modifier.fillMaxWidth()) {
          Column(modifier = Modifier.padding(12.dp)) {
            Text("Autorisations nécessaires (Wi-Fi / Bluetooth / localisation). Réseau local uniquement.")
            Spacer(Modifier.height(8.dp))
            Button(onClick = onRequestPermissions) { Text("Autoriser") }
          }
        }
        Spacer(Modifier.height(12.dp))
      }

      Row(verticalAlignment = Alignment.CenterVertically) {
        // The start or stop callback runs before the local flag is updated, and the flag is not
        // read back from the mesh afterwards, so the label follows the switch.
        Switch(
            checked = meshOn.value,
            onCheckedChange = {
              if (it) onStartMesh() else onStopMesh()
              meshOn.value = it
            },
            enabled = granted,
        )
        Spacer(Modifier.width(8.dp))
        Text(if (meshOn.value) "Maillage actif — visible des appareils proches" else "Maillage désactivé")
      }

      Spacer(Modifier.height(12.dp))

      // Only values 0 to 2 are ever assigned, so no else branch is needed.
      when (tab.value) {
        0 -> PeersTab(peers)
        1 -> ChatTab(messages = messages, onSend = { mesh.sendChat(it) })
        2 -> TransfersTab(transfers = transfers, onPickFile = onPickFile)
      }
    }
  }
}

@Composable
fun PeersTab(peers: List<Peer>) {
  // Returning early skips the list entirely when no peer is known.
  if (peers.isEmpty()) {
    Text("Aucun appareil FreeLink détecté pour l'instant. Reste proche d'autres téléphones avec l'application ouverte.")
    return
  }
  LazyColumn {
    items(peers) { p ->
      Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Column(modifier = Modifier.padding(12.dp)) {
          Text(p.displayName)
          // An edge peer two relays away, for example, reads "passerelle • 2 relais".
          val kind = if (p.edge) "passerelle • " else ""
          // Zero hops means a direct neighbour; 3 gives "3 relais".
          val hops = if (p.hops == 0) "direct" else "${p.hops} relais"
          Text("$kind$hops")
        }
      }
    }
  }
}

@Composable
fun ChatTab(messages: List<ChatMessage>, onSend: (String) -> Unit) {
  // Draft text of the input field, kept across recompositions.
  val text = remember { mutableStateOf("") }
  Column(modifier = Modifier.fillMaxSize()) {
    // Weight 1 gives the list the leftover height, keeping the input row pinned at the bottom.
    LazyColumn(modifier = Modifier.weight(1f)) {
      items(messages) { m ->
        val who = if (m.mine) "Moi" else "Pair"
        val tag = if (m.viaMesh) " (via relais)" else ""
        // An own message received through relays, for example, reads "Moi (via relais): bonjour".
        Text("$who$tag: ${m.envelope.text}")
      }
    }
    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
      OutlinedTextField(
          value = text.value,
          onValueChange = { text.value = it },
          modifier = Modifier.weight(1f),
          placeholder = { Text("Message…") },
      )
      IconButton(
          onClick = {
            if (text.value.isNotBlank()) {
              onSend(text.value)
              text.value = ""
            }
          }
      ) { Icon(Icons.Default.Send, contentDescription = "Envoyer") }
    }
  }
}

@Composable
fun TransfersTab(transfers: List<Transfer>, onPickFile: () -> Unit) {
  Column(modifier = Modifier.fillMaxSize()) {
    Button(onClick = onPickFile, modifier = Modifier.fillMaxWidth()) { Text("Envoyer un fichier") }
    Spacer(Modifier.height(12.dp))
    // The empty notice is shown above a LazyColumn that is still composed, with no items.
    if (transfers.isEmpty()) Text("Aucun transfert pour l'instant.")
    LazyColumn {
      items(transfers) { t ->
        Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
          Column(modifier = Modifier.padding(12.dp)) {
            Text(t.fileName)
            // A progress of 45 shows "… • 45%", and dividing by 100 fills the bar to 0.45.
            Text("${t.state.name} • ${t.progress}%")
            LinearProgressIndicator(
                progress = { t.progress / 100f },
                modifier = Modifier.fillMaxWidth(),
            )
          }
        }
      }
    }
  }
}
