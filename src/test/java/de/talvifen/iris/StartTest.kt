/*
 * Checks start-up. With device-owner rights both servers listen and report package and version,
 * also after a stop and restart. Without those rights nothing listens and the status reads
 * blocked, and a port already taken is shown as a toast and kept in app.serverError.
 */
package de.talvifen.iris

import de.talvifen.iris.Phone.app
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket

/** Job 1: the start, with and without device-owner rights. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @After fun tearDown() = Phone.stop()

    @Test fun deviceOwnerStartsBothServers() {
        val a = Phone.start().get()
        // no access point interface here: the kiosk hints at the hotspot
        assertEquals(Phone.str(R.string.hotspot_off), Phone.text(a, R.id.lblStatus))
        V2Client().use {
            val hello = it.call(JSONObject().put("cmd", "hello").put("client", "PC1"))
            assertEquals("de.talvifen.iris", hello.getString("package"))
            assertEquals(78042L, hello.getLong("versionCode"))
            assertEquals("7.80.42", hello.getString("versionName"))
        }
        V1Client().use { assertEquals("NOIMG", String(it.request("78042|PAT|patName:Muster|patId:7"))) }
        // stopped and started again, both servers still answer
        Phone.stop(); app.server.start(); app.legacyServer.start()
        V2Client().use { assertEquals(78042L, it.call(JSONObject().put("cmd", "hello")).getLong("versionCode")) }
        V1Client().use { assertEquals("NOIMG", String(it.request("78042|PAT|patName:Muster|patId:7"))) }
    }

    @Test fun withoutDeviceOwnerNothingListens() {
        val a = Phone.start(owner = false).get()
        assertEquals(Phone.str(R.string.blocked_status), Phone.text(a, R.id.lblStatus))
        // With no listener, the loopback connection is refused at once with ConnectException
        // rather than timing out.
        assertTrue(runCatching { Socket("127.0.0.1", 50001).close() }.exceptionOrNull() is ConnectException)
    }

    @Test fun busyPortIsReported() {
        // The test holds port 50001 itself, so the v2 server cannot bind it.
        ServerSocket(50001).use {
            Phone.start()
            assertEquals(Phone.str(R.string.port_busy), Phone.toast())
            assertTrue(app.serverError != null)
        }
    }
}
