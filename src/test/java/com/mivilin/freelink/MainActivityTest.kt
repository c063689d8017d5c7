/*
 * Drives MainActivity through the launch that AppTest sets up and checks what the user sees. The
 * tests cover the idle screen, the permission card that keeps the switch disabled until every
 * entry of PERMISSIONS is granted, and one mesh session from switch-on to switch-off. The mesh
 * test plays the system's part: it builds MeshService from the intent the switch starts and
 * destroys it after the stop request. A second MeshManager in the same process stands for the
 * nearby phone, which the Nearby client puts in range.
 */
package com.mivilin.freelink

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mivilin.freelink.net.MeshManager
import com.mivilin.freelink.service.MeshService
import com.mivilin.freelink.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    @Test fun startShowsTheScreen() {
        assertTrue(app is FreeLinkApp)
        screen.onActivity { assertTrue(it is MainActivity) }
        compose.onNodeWithText("FreeLink").assertExists()
        compose.onNodeWithText("Maillage désactivé").assertExists()
        compose.onNodeWithText("Aucun appareil FreeLink détecté", substring = true).assertExists()
    }

    @Test fun permissionsAreAskedThenTheSwitchIsEnabled() {
        compose.onNodeWithText("Autorisations nécessaires", substring = true).assertExists()
        compose.onNode(isToggleable()).assertIsNotEnabled()
        compose.onNodeWithText("Autoriser").performClick()
        screen.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            assertEquals(PERMISSIONS.toSet(), request.requestedPermissions.toSet())
            shadowOf(app).grantPermissions(*PERMISSIONS)
            // An IntArray of zeros means every permission is PERMISSION_GRANTED (0), and the
            // shadow app is granted them first, so any check made while the result is handled
            // finds them granted.
            it.onRequestPermissionsResult(request.requestCode, PERMISSIONS, IntArray(PERMISSIONS.size))
        }
        compose.onNodeWithText("Autorisations nécessaires", substring = true).assertDoesNotExist()
        compose.onNode(isToggleable()).assertIsEnabled()
    }

    @Test fun meshOnThenOff() {
        val service = switchMeshOn()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals(FreeLinkApp.CHANNEL_MESH, notification.channelId)
        assertEquals("FreeLink actif", shadowOf(notification).contentTitle)
        assertEquals(MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
        compose.onNodeWithText("Maillage actif — visible des appareils proches").assertExists()
        // recreate() gives a new activity, so the switch being on and the status text still
        // showing prove they come from state that outlives the activity.
        screen.recreate()
        compose.onNode(isToggleable()).assertIsOn()
        compose.onNodeWithText("Maillage actif — visible des appareils proches").assertExists()

        // It advertises: another phone finds it and both connect.
        val other = MeshManager(app).apply { start() }
        // The Nearby callbacks are posted to the main Looper, so discovery and connection between
        // the two phones happen only when it is idled.
        idle()
        assertEquals(1, other.peers.value.count { it.connected })

        compose.onNode(isToggleable()).performClick()
        assertEquals(MeshService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // stopService is only recorded by Robolectric; destroy() plays the host's part, and idle()
        // then runs the callbacks it causes, which the checks below depend on.
        service.destroy()
        idle()
        compose.onNodeWithText("Maillage désactivé").assertExists()
        compose.onNodeWithText("Aucun appareil FreeLink détecté", substring = true).assertExists()
        assertTrue(other.peers.value.isEmpty())
    }
}
