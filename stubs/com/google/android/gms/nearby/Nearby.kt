// Stand-in for Google Play services' Nearby Connections (play-services-nearby is not served here):
// only what MeshManager calls. See connection/ConnectionsClient.kt.
package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

object Nearby {
    /** Each client is one phone; all the clients of one app process are in range of each other. */
    fun getConnectionsClient(context: Context) = ConnectionsClient(context.applicationContext)
}
