package de.talvifen.iris.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import de.talvifen.iris.BuildConfig
import de.talvifen.iris.IrisApp
import java.io.File

/** Pruefung und Installation empfangener Updates ueber den Systeminstaller. */
object ApkInstaller {

    /** Privater Ordner fuer update.json, update.part und update.apk. */
    fun updateDir(context: Context) = File(context.filesDir, "update")

    /** Ablage eines ueber v1 empfangenen Updates. */
    fun legacyUpdateFile(context: Context) = File(updateDir(context), "legacy.apk")

    /** `null`, wenn die Datei ein neueres Paket dieser App ist, sonst der Grund. */
    fun verify(context: Context, apk: File): String? {
        // null when the file cannot be parsed as a package.
        val info = context.packageManager.getPackageArchiveInfo(apk.path, 0)
            ?: return "Keine gueltige APK"
        @Suppress("DEPRECATION")
        val version = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
        return when {
            info.packageName != context.packageName -> "Fremdes Paket ${info.packageName}"
            // An equal version is refused as well, so the installed build is never installed
            // again.
            version <= BuildConfig.VERSION_CODE -> "Version $version nicht neuer als ${BuildConfig.VERSION_CODE}"
            else -> null
        }
    }

    /** Uebergibt die APK dem Systeminstaller; false, solange Installationen nicht erlaubt sind. */
    fun install(context: Context, apk: File): Boolean {
        val pm = context.packageManager
        // Below API 26 there is no per-app install permission to check.
        if (Build.VERSION.SDK_INT >= 26 && !pm.canRequestPackageInstalls()) return false
        val installer = pm.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // The session is marked as an update of this app's own package.
        params.setAppPackageName(context.packageName)
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // Written data is synced to disk before commit.
                session.fsync(out)
            }
            // Der Installer traegt Status und Meldung in den Intent ein, daher FLAG_MUTABLE.
            val result = PendingIntent.getBroadcast(
                context, id, Intent(context, InstallResultReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
            )
            session.commit(result.intentSender)
        }
        // true only means handed over; the result arrives at InstallResultReceiver.
        return true
    }
}

/** Rueckmeldung des Systeminstallers: Bestaetigung anzeigen oder Fehler an [IrisApp] melden. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status counts as success.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)) {
            PackageInstaller.STATUS_SUCCESS -> Unit
            // The system needs the user's confirmation; NEW_TASK is required to start an activity
            // from a receiver.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    ?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }
            else -> (context.applicationContext as IrisApp).onInstallFailed(
                status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "",
            )
        }
    }
}
