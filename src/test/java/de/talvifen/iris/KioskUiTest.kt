/*
 * Exercises MainActivity's kiosk behaviour on a Robolectric phone. Each test prepares shadow
 * package-manager, policy, camera or sensor state before Phone.start, then feeds in clicks, dialog
 * presses, touches, back presses and sensor events. It then checks the resulting lock-task and
 * policy state, started intents, toasts, dialogs and saved settings. Some tests depend on order.
 * The competing home activity and its persistent preference must exist before the activity starts.
 * The power service must be connected between the two power-off clicks. Shared helpers read the
 * flash icon resource, send back through the dispatcher and type into the release dialog.
 */
package de.talvifen.iris

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_POWER_DIALOG
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.Spinner
import de.talvifen.iris.Phone.app
import de.talvifen.iris.camera.FlashSetting
import de.talvifen.iris.camera.PictureResolution
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import java.util.Calendar

/** Jobs 10-14, 17, 18 through MainActivity: kiosk, hotspot, about screen, power off, camera controls, tilt, back. */
@RunWith(RobolectricTestRunner::class)
class KioskUiTest {
    @After fun tearDown() = Phone.stop()

    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)
    private val admin get() = ComponentName(app, KioskAdmin::class.java)
    /**
     * Goes through the dispatcher so that registered callbacks handle the press, then calls
     * Phone.idle.
     */
    private fun back(a: MainActivity) { a.onBackPressedDispatcher.onBackPressed(); Phone.idle() }
    /**
     * The resource id the flash button's current drawable was created from, so it can be compared
     * with R.drawable constants.
     */
    private fun icon(a: MainActivity) = shadowOf(a.findViewById<ImageButton>(R.id.btnFlash).drawable).createdFromResId

    /** Types [pin] into the release dialog and confirms it. */
    private fun enterPin(pin: String) {
        (Phone.dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(pin)
        // The PIN field is the first child of the AlertDialog's custom frame, and the positive
        // button submits it.
        Phone.press(BUTTON_POSITIVE)
    }

    @Test fun kioskSetupMaintenanceAndRelease() {
        // another launcher, kept as home by an earlier policy, so it still wins the home intent
        val other = ComponentName("com.other.home", "com.other.home.Home")
        // The other launcher is registered with MAIN, HOME and DEFAULT before the app starts, so a
        // competing home activity exists. The test later expects it to be hidden.
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(other)
        pm.addIntentFilterForActivity(other, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT)
        })
        // Device owner comes first, because the persistent preference below is set under the admin
        // component.
        Phone.deviceOwner()
        dpm.addPersistentPreferredActivity(admin, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) }, other)
        val a = Phone.start().get()
        // Waits for lock task to begin instead of asserting it at once.
        Phone.until { shadowOf(a).isLockTask }
        val alias = ComponentName(app, "${app.packageName}.HomeAlias")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(alias))
        assertEquals(listOf(app.packageName), dpm.getLockTaskPackages(admin).toList())
        assertEquals(DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            dpm.getPermissionGrantState(admin, app.packageName, android.Manifest.permission.CAMERA))
        // The competing launcher is hidden while the kiosk runs, and the release further down
        // unhides it.
        assertTrue(dpm.isApplicationHidden(admin, other.packageName))

        // 5 s on the status icon: lock task ends, the settings open
        val t = SystemClock.uptimeMillis()
        // Only DOWN is dispatched and no UP follows, so the press is still held when
        // Phone.later(5_000) runs.
        a.findViewById<View>(R.id.imgStatus).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        Phone.later(5_000)
        assertEquals(Phone.str(R.string.kiosk_settings_open), Phone.toast())
        assertFalse(shadowOf(a).isLockTask)
        // nextStartedActivity also removes the intent it returns.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // release: a PIN other than the administrator's refused, the right one + confirmation gives the device back
        Phone.click(a, R.id.btnAboutBack)
        Phone.click(a, R.id.btnKioskRelease)
        // A wrong PIN ends with only a toast, so the release button has to be clicked again.
        enterPin("2205")
        assertEquals(Phone.str(R.string.kiosk_pin_wrong), Phone.toast())
        Phone.click(a, R.id.btnKioskRelease)
        enterPin(Phone.PIN)
        // The right PIN leads to a second dialog, which this second positive press confirms.
        Phone.press(BUTTON_POSITIVE)
        assertEquals(Phone.str(R.string.kiosk_released), Phone.toast())
        // clearDeviceOwnerApp has no shadow; what the release undoes before it is visible
        assertFalse(dpm.isApplicationHidden(admin, other.packageName))
        // The lock-task allow list is emptied.
        assertEquals(0, dpm.getLockTaskPackages(admin).size)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(alias))
        // The release button is hidden after the device has been given back.
        assertFalse(Phone.shown(a, R.id.btnKioskRelease))
    }

    /**
     * The core android package answers the home intent but is no launcher. Release must therefore
     * leave the app's HomeAlias enabled.
     */
    @Test fun releaseKeepsHomeWhenOnlyTheSystemAnswers() {
        // the core system package answers the home intent too, but is no launcher
        val core = ComponentName("android", "com.android.internal.app.ResolverActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(core)
        shadowOf(app.packageManager).addIntentFilterForActivity(core, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME) })
        val a = Phone.start().get()
        Phone.click(a, R.id.btnAboutBack)
        Phone.click(a, R.id.btnKioskRelease)
        enterPin(Phone.PIN)
        Phone.press(BUTTON_POSITIVE)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, "${app.packageName}.HomeAlias")))
    }

    @Test fun hotspotHintOpensSettings() {
        val a = Phone.start().get()
        Phone.click(a, R.id.lblStatus)
        assertEquals("com.android.settings.WIFI_TETHER_SETTINGS", shadowOf(app).nextStartedActivity.action)
        // The settings package joins the lock-task allow list, which lock task requires before
        // that package can open.
        assertTrue("com.android.settings" in dpm.getLockTaskPackages(admin))
    }

    @Test fun aboutScreenPowerAndBack() {
        // legacy resolution setting: ignored on a capped sensor
        app.getSharedPreferences("iris", 0).edit().putInt("resolution", PictureResolution.MP5.ordinal).commit()
        val a = Phone.start().get()
        V2Client().use { it.poll(7, "Muster") }
        // Poll id 7 with the name Muster, which the status label then shows.
        Phone.until { Phone.text(a, R.id.lblStatus) == "Muster" }
        Phone.click(a, R.id.btnAboutBack)
        assertTrue(Phone.shown(a, R.id.screenAbout))
        assertEquals(Phone.str(R.string.prog_name, "7.80.42"), Phone.text(a, R.id.lblProgName))
        // Built from the current year, so the test does not pin a year.
        assertEquals(Phone.str(R.string.copyright, Calendar.getInstance().get(Calendar.YEAR)), Phone.text(a, R.id.lblVersion))
        assertEquals(Phone.str(R.string.about_connection, Phone.str(R.string.conn_v2)), Phone.text(a, R.id.lblAboutConn))
        assertTrue(Phone.text(a, R.id.lblAboutCameras).startsWith("Kamera 0: hinten"))
        Phone.click(a, R.id.chkDocColor)
        assertTrue(AppSettings(app).docColor)

        // capped 12 MP sensor: max offered and preselected; a choice is saved
        val res = a.findViewById<Spinner>(R.id.cmbResolution)
        // 12 MP is the largest size offered on this sensor and sits last in the spinner, where it
        // is selected by default.
        assertEquals("4000x3000 (12,0MP)", res.selectedItem)
        assertEquals(res.count - 1, res.selectedItemPosition)
        // Position 1 is saved as MP5.
        res.setSelection(1); Phone.idle()
        assertEquals(PictureResolution.MP5, AppSettings(app).resolution)

        // power off (job 14): hint while the service is not bound, else the power dialog
        Phone.click(a, R.id.btnPowerOff)
        // No service is connected yet, so showPowerDialog returns false and the app shows the hint
        // dialog.
        assertEquals(Phone.str(R.string.power_off_hint), Phone.dialogMessage())
        val svc = Robolectric.buildService(PowerMenuService::class.java).create()
        // onServiceConnected is protected, so reflection calls it to set the static instance that
        // showPowerDialog uses.
        PowerMenuService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc.get())
        Phone.click(a, R.id.btnPowerOff)
        // The shadow records global actions, and exactly one power-dialog action is expected.
        assertEquals(listOf(GLOBAL_ACTION_POWER_DIALOG), shadowOf(svc.get()).globalActionsPerformed)
        // onDestroy clears the static instance again.
        svc.destroy()

        // back (job 18): About -> Preview; in the kiosk the app stays
        back(a)
        assertTrue(Phone.shown(a, R.id.previewControls))
        // The reset makes any dialog from the next back press the latest one.
        ShadowDialog.reset()
        back(a)
        // In the kiosk, back on the preview opens no dialog and does not finish the activity.
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(a.isFinishing)
    }

    @Test fun backOutsideKioskAsks() {
        // Started without device owner, so no kiosk is active.
        val a = Phone.start(owner = false).get()
        back(a)
        assertEquals(Phone.str(R.string.exit_question), Phone.dialogMessage())
        Phone.press(BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
    }

    @Test fun cameraControlsAndTilt() {
        // camera "1" (listed first, the main camera) has twice the focal length of "0": "0" is a 0.5x wide lens
        Phone.addCamera("1")
        val mgr = app.getSystemService(CameraManager::class.java)
        // The characteristics are edited before start, so the app reads the changed focal length
        // when it starts.
        Shadow.extract<ShadowCameraCharacteristics>(mgr.getCameraCharacteristics("1"))
            .set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(10.8f))
        val sm = shadowOf(app.getSystemService(android.hardware.SensorManager::class.java))
        // The accelerometer is registered before start, so the event below reaches the app's
        // listener.
        val acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sm.addSensor(it) }
        val a = Phone.start().get()
        val s = AppSettings(app)
        // Three clicks give Auto, On and Off in turn, and both the saved setting and the icon
        // follow each step.
        for ((f, ic) in listOf(FlashSetting.Auto to R.drawable.ic_flash_auto, FlashSetting.On to R.drawable.ic_flash_on,
                FlashSetting.Off to R.drawable.ic_flash_off)) {
            Phone.click(a, R.id.btnFlash)
            assertEquals(f, s.flash)
            assertEquals(ic, icon(a))
        }
        // Labels use the decimal comma and ×, and wide is true only for 0,5×.
        for ((label, wide) in listOf("2×" to false, "0,5×" to true, "1×" to false)) {
            Phone.click(a, R.id.btnWide)
            assertEquals(label, Phone.text(a, R.id.btnWide))
            assertEquals(wide, s.wide)
        }

        // turned clockwise to landscape (job 17): the buttons turn by -90°
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(floatArrayOf(-9.81f, 0f, 0f)).build())
        // The rotation is read only after a second of phone time has passed.
        Phone.later(1_000)
        // The rotation is set on the button view itself.
        assertEquals(-90f, a.findViewById<View>(R.id.btnFlash).rotation)
    }

    @Test fun legacyResolutionOnUncappedSensor() {
        app.getSharedPreferences("iris", 0).edit().putInt("resolution", PictureResolution.MP5.ordinal).commit()
        // With an 8000x6000 sensor, the saved MP5 choice is kept and preselected, unlike in the
        // capped case above.
        Phone.addCamera("1", Size(8000, 6000))
        val a = Phone.start().get()
        assertEquals(PictureResolution.MP5.label, a.findViewById<Spinner>(R.id.cmbResolution).selectedItem)
    }
}
