package de.talvifen.iris

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import java.util.concurrent.Executors

/**
 * Makes the device a dedicated IRIS kiosk once IRIS is set as **device owner**: IRIS becomes the
 * only launcher, runs in lock task mode and the keyguard is switched off.
 *
 * Without device-owner rights IRIS runs as a normal activity; with them the kiosk is set up on the
 * next [onResume].
 */
object Kiosk {
    /**
     * How long [startMaintenance] hands the device over to system settings before it comes back to
     * the kiosk by itself.
     */
    const val MAINTENANCE_MS = 10 * 60_000L

    /**
     * elapsedRealtime deadline of the current maintenance; 0 means no maintenance is running, and
     * startMaintenance compares it by value so only the latest call's timer and retries stay live.
     */
    private var maintenanceUntil = 0L

    // elapsedRealtime when maintenance began; within the grace period onResume leaves maintenance
    // running even though IRIS is briefly on top.
    private var maintenanceStarted = 0L
    private const val MAINTENANCE_GRACE_MS = 3_000L
    private val main = Handler(Looper.getMainLooper())

    // Device-policy calls run off the main thread, one after another on a single thread.
    private val worker = Executors.newSingleThreadExecutor()

    private fun dpm(context: Context) = context.getSystemService(DevicePolicyManager::class.java)

    private fun admin(context: Context) = ComponentName(context, KioskAdmin::class.java)

    /** Launcher entry, enabled only after the device-owner switch. */
    private fun alias(context: Context) = ComponentName(context, "${context.packageName}.HomeAlias")

    /** False until device-owner rights exist. */
    fun isActive(context: Context): Boolean =
        dpm(context)?.isDeviceOwnerApp(context.packageName) == true

    /** The intent a launcher reacts to. */
    private fun homeIntent() =
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)

    /** Was this intent a home start, either through `.HomeAlias` or via CATEGORY_HOME? */
    fun isHomeInstance(intent: Intent?): Boolean {
        if (intent == null) return false
        val className = intent.component?.className
        if (className != null && className.endsWith(".HomeAlias")) return true

        return intent.hasCategory(Intent.CATEGORY_HOME)
    }

    /** Launcher entry is enabled. */
    fun homeReady(context: Context): Boolean =
        context.packageManager.getComponentEnabledSetting(alias(context)) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    /** Brings IRIS's own home screen to the front. */
    fun goHome(context: Context) {
        try {
            context.startActivity(
                homeIntent().setPackage(context.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        } catch (e: Exception) {
            Log.w("IRIS", "IRIS-Startbildschirm nicht startbar", e)
        }
    }

    /**
     * Everything else a kiosk needs: IRIS as the only launcher, IRIS as the only lock task package,
     * the keyguard off and the camera permission granted without a question.
     *
     * Every call is isolated, so one failing step does not stop the others.
     */
    private fun configure(context: Context) {
        val dpm = dpm(context) ?: return
        val admin = admin(context)
        step("Startbildschirm-Alias") {
            context.packageManager.setComponentEnabledSetting(
                alias(context),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP,
            )
        }
        step("Startbildschirm") {
            dpm.addPersistentPreferredActivity(
                admin,
                IntentFilter(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    addCategory(Intent.CATEGORY_DEFAULT)
                },
                alias(context),
            )
        }
        step("andere Startbildschirme") {
            // If IRIS already resolves as home, the earlier hidden launchers are shown again; only
            // when another launcher still wins are the others hidden.
            if (resolvedHome(context) == context.packageName) showHiddenLaunchers(context)
            else hideOtherLaunchers(context)
        }
        step("Lock Task") {
            dpm.setLockTaskPackages(admin, arrayOf(context.packageName))
        }
        // In lock task mode keep the system info in the status bar and the global actions dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            step("Lock-Task-Merkmale") {
                dpm.setLockTaskFeatures(
                    admin,
                    DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO or
                        DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS,
                )
            }
        }
        step("Sperrbildschirm aus") {
            dpm.setKeyguardDisabled(admin, true)
        }
        // Camera access without asking
        step("Kamera-Berechtigung") {
            dpm.setPermissionGrantState(
                admin,
                context.packageName,
                Manifest.permission.CAMERA,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED,
            )
        }
    }

    /** Runs one configuration step and only logs if it fails. */
    private inline fun step(name: String, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            Log.w("IRIS", "Kiosk: $name nicht moeglich", e)
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences("kiosk", Context.MODE_PRIVATE)

    private const val HIDDEN = "hiddenLaunchers"

    /** Other packages answering the home intent, including disabled and hidden ones. */
    private fun otherLaunchers(context: Context): Set<String> =
        context.packageManager
            .queryIntentActivities(
                homeIntent(),
                PackageManager.MATCH_DISABLED_COMPONENTS or PackageManager.MATCH_UNINSTALLED_PACKAGES,
            )
            .map { it.activityInfo.packageName }
            .filterNot {
                // Settings and the android package also answer the home intent and must never be
                // hidden.
                it == context.packageName || it == "com.android.settings" || it == "android"
            }
            .toSet()

    /** Which package currently answers the home intent. */
    private fun resolvedHome(context: Context): String? {
        val resolved = context.packageManager.resolveActivity(
            homeIntent(),
            PackageManager.MATCH_DEFAULT_ONLY,
        )
        return resolved?.activityInfo?.packageName
    }

    /**
     * Hide the other launchers — *not* uninstall, so that [showHiddenLaunchers] can bring them back.
     * The hidden packages are remembered.
     */
    private fun hideOtherLaunchers(context: Context) {
        val dpm = dpm(context) ?: return
        // getStringSet may return the stored instance, so it is copied before it is changed; names
        // hidden earlier are kept and merged with the new ones.
        val hidden = prefs(context).getStringSet(HIDDEN, emptySet())!!.toMutableSet()
        otherLaunchers(context).forEach {
            // Only packages whose hide call reports success are remembered, so showHiddenLaunchers
            // never unhides a package this kiosk did not hide.
            if (dpm.setApplicationHidden(admin(context), it, true)) hidden.add(it)
        }
        prefs(context).edit().putStringSet(HIDDEN, hidden).apply()
    }

    /** Shows again everything this kiosk hid. */
    private fun showHiddenLaunchers(context: Context) {
        val dpm = dpm(context) ?: return
        prefs(context).getStringSet(HIDDEN, emptySet())!!.forEach {
            step("$it einblenden") { dpm.setApplicationHidden(admin(context), it, false) }
        }
        // The list is cleared even if single unhide steps failed; those packages then stay hidden.
        prefs(context).edit().remove(HIDDEN).apply()
    }


    /**
     * Hold the kiosk every time IRIS comes to the foreground: configure the device and start lock
     * task mode unless maintenance is running.
     *
     * Without device-owner rights the home alias is switched off again as soon as another launcher
     * is available.
     */
    fun onResume(activity: Activity) {
        if (!isActive(activity)) {
            // No device-owner rights: give the home role back to another launcher, if there is one.
            if (homeReady(activity)) {
                try {
                    val otherHome = activity.packageManager.queryIntentActivities(
                        homeIntent(), 0,
                    ).firstOrNull {
                        it.activityInfo.packageName != activity.packageName &&
                            it.activityInfo.packageName != "com.android.settings" &&
                            it.activityInfo.packageName != "android"
                    }
                    if (otherHome != null) {
                        activity.packageManager.setComponentEnabledSetting(
                            alias(activity),
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                            PackageManager.DONT_KILL_APP,
                        )
                    }
                } catch (e: Exception) {
                    Log.w("IRIS", "Kiosk: Startbildschirm abmelden nicht moeglich", e)
                }
            }
            return
        }
        // A nonzero deadline is only cleared here, in release, or by a newer deadline; the timer
        // itself never resets it, it only calls goHome, which leads back here.
        if (maintenanceUntil != 0L) {
            // Shortly after maintenance began IRIS may still be resumed before the settings come on
            // top; locking the task then would end the maintenance right away.
            val withinGrace = SystemClock.elapsedRealtime() - maintenanceStarted < MAINTENANCE_GRACE_MS
            // Example: maintenance begun at 50 000 ms and IRIS resumed at 51 200 ms gives 1 200 <
            // 3 000, so nothing is locked.
            if (withinGrace) {
                Log.i("IRIS", "Wartung: IRIS kurz angezeigt, Wartung bleibt")
                return
            }
            // Back in IRIS after the grace period: maintenance is over.
            maintenanceUntil = 0L
        }
        val context = activity.applicationContext
        // configure runs on the worker thread, but lock task mode must start on the main thread
        // after the policies are in place, since startLockTask needs IRIS in the lock task
        // packages.
        worker.execute {
            configure(context)
            main.post {
                // Maintenance started in the meantime, or the activity is going away: no lock
                if (maintenanceUntil != 0L || activity.isFinishing) return@post
                try {
                    val am = activity.getSystemService(ActivityManager::class.java)
                    // Only start lock task mode if it is not running yet
                    if (am.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_NONE)
                        activity.startLockTask()
                } catch (e: Exception) {
                    Log.w("IRIS", "Kiosk nicht aktivierbar", e)
                }
            }
        }
    }

    /** Add system settings to the lock task packages. Without device-owner rights this does nothing. */
    fun allowSettings(activity: Activity) {
        if (!isActive(activity)) return
        try {
            dpm(activity)?.setLockTaskPackages(
                admin(activity),
                arrayOf(activity.packageName, "com.android.settings"),
            )
        } catch (e: Exception) {
            Log.w("IRIS", "Kiosk: Einstellungen zulassen nicht moeglich", e)
        }
    }

    /**
     * Is IRIS currently holding the screen? Plain field read.
     * Inverse of the [maintenanceUntil] state set by [startMaintenance].
     */
    fun isLocked(context: Context): Boolean =
        isActive(context) && maintenanceUntil == 0L

    /**
     * Hand the device over to system settings for [MAINTENANCE_MS]: lock task mode ends, the
     * settings open, and afterwards IRIS comes back to the screen by itself.
     *
     * With overlapping calls the *younger* [startMaintenance] call wins: only its deadline brings
     * IRIS back.
     */
    fun startMaintenance(activity: Activity) {
        maintenanceStarted = SystemClock.elapsedRealtime()
        // Example: started at 100 000 ms, maintenance ends at 700 000 ms, 600 000 ms later.
        val until = maintenanceStarted + MAINTENANCE_MS
        maintenanceUntil = until
        // Settings must be a lock task package before stopLockTask, so they can open even if lock
        // task mode is still running.
        allowSettings(activity)
        // The application context outlives the activity for the delayed calls below.
        val context = activity.applicationContext
        val am = activity.getSystemService(ActivityManager::class.java)
        try {
            activity.stopLockTask()
        } catch (e: Exception) {
            Log.w("IRIS", "stopLockTask", e)
        }
        // Open the settings once lock task mode has ended; after 20 retries they are opened anyway.
        openSettings(until, am, context, retries = 20)
        main.postDelayed({
            // An older timer finds a different deadline and does nothing, so a later call's full
            // ten minutes are kept.
            if (maintenanceUntil == until) goHome(context)
        }, MAINTENANCE_MS)
    }

    /** Open system settings – immediately when unlocked, otherwise after a short wait */
    private fun openSettings(until: Long, am: ActivityManager?, context: Context, retries: Int) {
        // Maintenance was ended or replaced in the meantime
        if (maintenanceUntil != until) return
        if (am?.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE && retries > 0) {
            // Not unlocked yet: try again in 100 ms
            main.postDelayed({ openSettings(until, am, context, retries - 1) }, 100)
            return
        }
        try {
            context.startActivity(
                Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            Log.i("IRIS", "Wartung: Einstellungen gestartet (Lock Task ${am?.lockTaskModeState})")
        } catch (e: Exception) {
            // Settings could not be opened: brief notice, IRIS keeps running
            Log.w("IRIS", "Einstellungen nicht startbar", e)
            Toast.makeText(context, R.string.kiosk_no_launcher, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Leave the kiosk entirely: show the hidden launchers again, switch the keyguard back on, clear
     * the kiosk policies and give up device-owner rights.
     */
    fun release(activity: Activity) {
        val dpm = dpm(activity) ?: return
        val admin = admin(activity)
        try {
            // Throws or does nothing when lock task mode is not running; that case is ignored.
            activity.stopLockTask()
        } catch (e: Exception) {
            // Not running
        }
        // Hidden launchers are shown again while the device-owner rights still exist
        step("Startbildschirme einblenden") { showHiddenLaunchers(activity) }
        step("Sperrbildschirm an") { dpm.setKeyguardDisabled(admin, false) }
        dpm.clearPackagePersistentPreferredActivities(admin, activity.packageName)
        dpm.setLockTaskPackages(admin, emptyArray())
        val systemHomes = activity.packageManager.queryIntentActivities(homeIntent(), 0)
        val other = systemHomes.firstOrNull {
            it.activityInfo.packageName != activity.packageName &&
                it.activityInfo.packageName != "com.android.settings" &&
                it.activityInfo.packageName != "android"
        }
        // Without another launcher the alias stays enabled so the device still has a home screen
        // after device-owner rights are given up.
        if (other == null) {
            Toast.makeText(activity, R.string.kiosk_launcher_disabled, Toast.LENGTH_LONG).show()
            dpm.clearDeviceOwnerApp(activity.packageName)
            // Resets the state so isLocked and onResume no longer see maintenance.
            maintenanceUntil = 0L
            return
        }
        activity.packageManager.setComponentEnabledSetting(
            alias(activity),
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP,
        )
        dpm.clearDeviceOwnerApp(activity.packageName)
        maintenanceUntil = 0L

    }

}
