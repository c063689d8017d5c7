package com.mivilin.freelink

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.mivilin.freelink.service.MeshManagerHolder
import com.mivilin.freelink.service.MeshService
import com.mivilin.freelink.ui.MainActivity
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Starts the app as Android does: FreeLinkApp from the manifest, then its launcher activity. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var screen: ActivityScenario<MainActivity>

    @Before fun launch() {
        // Each test is a new process, so the app-wide MeshManager of the one before goes.
        MeshManagerHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        screen = ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The user grants the permissions that the card asks for. */
    fun grantPermissions() {
        shadowOf(app).grantPermissions(*PERMISSIONS)
        compose.onNodeWithText("Autoriser").performClick()
    }

    /** Turns the switch on and plays the host's part: it creates and starts the requested service. */
    fun switchMeshOn(): ServiceController<MeshService> {
        grantPermissions()
        compose.onNode(isToggleable()).performClick()
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(MeshService::class.java, intent).create().startCommand(0, 1)
    }

    companion object {
        val PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.NEARBY_WIFI_DEVICES)
    }
}
