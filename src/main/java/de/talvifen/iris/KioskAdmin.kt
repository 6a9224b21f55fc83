package de.talvifen.iris

import android.app.admin.DeviceAdminReceiver

/** Geraeteadministrator der App; Grundlage der Device-Owner-Rechte fuer den [Kiosk]. */
class KioskAdmin : DeviceAdminReceiver()
