package de.talvifen.iris

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.os.PersistableBundle

/** Geraeteadministrator der App; Grundlage der Device-Owner-Rechte fuer den [Kiosk]. */
class KioskAdmin : DeviceAdminReceiver() {

    /** Der Administrator gibt bei der Einrichtung die Freigabe-PIN mit (Admin-Extra "kioskPin"). */
    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        // Without a kioskPin extra, the PIN already stored stays unchanged.
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<PersistableBundle>(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)
            ?.getString("kioskPin")?.let { AppSettings(context).kioskPin = it }
    }
}
