/*
 * Checks app updates. Over v2 an archive is offered with its size and hash, sent in chunks, then
 * committed through a PackageInstaller session; over v1 the phone asks for the update and receives
 * it in one Base64 request. Archives are built with aapt from a bare manifest, so their package
 * name and version code are real. Commits are counted through the broadcasts addressed to
 * InstallResultReceiver. The last test checks what follows ACTION_MY_PACKAGE_REPLACED with and
 * without device owner.
 */
package de.talvifen.iris

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInstaller
import de.talvifen.iris.Phone.app
import de.talvifen.iris.protocol.IrisProtocol
import de.talvifen.iris.update.InstallResultReceiver
import de.talvifen.iris.update.UpdateReceiver.State
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64

/** Jobs 6, 7 and 15: updates over v2 and v1, and the start after an update. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * The shadow package manager reports that the app may request package installs, for every test
     * here.
     */
    @Before fun setUp() = shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    @After fun tearDown() = Phone.stop()

    /** A real package archive made by aapt from a bare manifest. */
    private fun apk(pkg: String, version: Int): ByteArray {
        // Needs aapt on the PATH and the framework resources at the given path; a non-zero exit
        // fails the test through check.
        val d = Files.createTempDirectory("apk").toFile()
        File(d, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="$pkg" android:versionCode="$version"><application/></manifest>""")
        val p = ProcessBuilder("aapt", "package", "-f", "-M", "$d/AndroidManifest.xml",
            "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "$d/out.apk").inheritIO().start()
        check(p.waitFor() == 0) { "aapt failed" }
        return File(d, "out.apk").readBytes().also { d.deleteRecursively() }
    }

    private fun sha(b: ByteArray) = IrisProtocol.hex(MessageDigest.getInstance("SHA-256").digest(b))

    /** Sessions committed so far: each commit reports to InstallResultReceiver. */
    private fun commits() = shadowOf(app).broadcastIntents.count { it.component?.className == InstallResultReceiver::class.java.name }

    /**
     * Offers version 78043 with size and SHA-256 and returns the offer itself if it is refused.
     * Otherwise it sends pieces of [chunk] bytes with their offsets and returns the update status
     * of the last reply. after(n) receives the end of the piece just sent; for 1050 bytes in
     * 200-byte pieces that is 200, 400, and so on up to 1200, past the size on the last piece.
     */
    private fun send(c: V2Client, b: ByteArray, chunk: Int, after: (Int) -> Unit = {}): JSONObject {
        val s = sha(b)
        val offer = c.call(JSONObject().put("cmd", "updOffer").put("versionCode", 78043).put("size", b.size).put("sha256", s))
        if (!offer.getBoolean("accept")) return offer
        var r = offer
        for (o in b.indices step chunk) {
            r = c.call(JSONObject().put("cmd", "updData").put("sha256", s).put("offset", o), b.copyOfRange(o, minOf(b.size, o + chunk)))
            after(o + chunk)
        }
        return r.getJSONObject("update")
    }

    @Test fun v2UpdateInstallsOrFails() {
        val a = Phone.start()
        val good = apk("de.talvifen.iris", 78043)
        // After each piece but the last, the progress label shows n*100/size percent with integer
        // division; 400 of 1000 bytes gives 40.
        V2Client().use { c ->
            val st = send(c, good, 200) { n ->
                if (n < good.size) Phone.until { Phone.text(a.get(), R.id.lblInfo) == Phone.str(R.string.update_progress, n * 100 / good.size) }
            }
            assertEquals("ready", st.getString("state"))
            // A dialog reports the running update, and after 1.2 s of looper time exactly one
            // session for this package has been committed.
            Phone.until { Phone.dialogMessage() == Phone.str(R.string.update_running) }
            Phone.later(1200)
            assertEquals(1, commits())
            assertEquals("de.talvifen.iris", app.packageManager.packageInstaller.allSessions.single().appPackageName)

            // the installer reports a broken package: message shown, update reset
            app.sendBroadcast(Intent(app, InstallResultReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "kaputt"))
            Phone.idle()
            // After the hand-sent failure broadcast, the toast carries the installer's message,
            // the state is IDLE again and the stored archive is deleted.
            assertEquals(Phone.str(R.string.update_install_failed, "kaputt"), Phone.toast())
            assertEquals(State.IDLE, app.updates.status.state)
            assertFalse(app.updates.apkFile.exists())
        }
    }

    /** Own test: Robolectric caches parsed archives by path, and update.apk is parsed above. */
    @Test fun v2UpdateOfOtherPackageIsRefused() {
        Phone.start()
        V2Client().use { c ->
            val other = apk("de.example.other", 78043)
            // The archive names another package, so after upload the update fails with a message
            // naming it. A second offer is then refused with that message as its reason, and
            // nothing is committed.
            val failed = send(c, other, 4096)
            assertEquals("failed", failed.getString("state"))
            assertEquals("rejected: Fremdes Paket de.example.other", failed.getString("message"))
            val again = send(c, other, 4096)
            assertFalse(again.getBoolean("accept"))
            assertEquals(failed.getString("message"), again.getString("reason"))
            assertEquals(0, commits())
        }
    }

    @Test fun v1UpdateTimesOutRestartsAndInstalls() {
        val a = Phone.start().get()
        // The request's leading number 78043 is higher than the app's 78042, so v1 answers with an
        // update request and the loading screen appears.
        V1Client().use { assertEquals("UPD|needUpdate:true", String(it.request("78043|PAT|patName:A|patId:1"))) }
        Phone.until { Phone.shown(a, R.id.screenLoading) }
        // No archive arrives within 60 s of looper time, so the error screen appears, and its
        // restart button brings the loading screen back.
        Phone.later(60_000)
        assertTrue(Phone.shown(a, R.id.screenError))
        Phone.click(a, R.id.btnRestartUpdate)
        assertTrue(Phone.shown(a, R.id.screenLoading))
        val b64 = Base64.getEncoder().encodeToString(apk("de.talvifen.iris", 78043))
        // v1 carries the whole archive Base64-encoded in one UPD request. The install screen then
        // waits for the button, and pressing it commits one session.
        V1Client().use { assertEquals("UPD|state:okay", String(it.request("78043|UPD|file:$b64"))) }
        Phone.until { Phone.shown(a, R.id.screenInstall) }
        Phone.click(a, R.id.btnInstall)
        assertEquals(1, commits())
    }

    /**
     * Without device owner, the replaced app posts a notification that opens MainActivity; as
     * device owner it starts its own HOME activity instead.
     */
    @Test fun packageReplacedNotifiesOrGoesHome() {
        val replaced = Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName)
        app.sendBroadcast(replaced); Phone.idle()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component?.className)

        Phone.deviceOwner()
        app.sendBroadcast(replaced); Phone.idle()
        val home = shadowOf(app).nextStartedActivity
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME) && home.`package` == app.packageName)
    }
}
