/*
 * Keeps user settings and update state in the private "iris" preferences file. Each getter reads
 * the stored value on every access, and each setter writes it through edit {}. Enums are stored by
 * ordinal, so reordering PictureResolution or FlashSetting entries changes what saved values mean.
 */
package de.talvifen.iris

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import de.talvifen.iris.camera.FlashSetting
import de.talvifen.iris.camera.PictureResolution

/**
 * Persistierte Nutzer-Einstellungen + App-Zustand ueber Reboots.
 */
class AppSettings(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("iris", Context.MODE_PRIVATE)

    // Nutzer-Einstellungen
    var resolution: PictureResolution?
        get() = PictureResolution.entries.getOrNull(prefs.getInt("resolution2", -1))
        set(v) = prefs.edit { putInt("resolution2", v?.ordinal ?: -1) }

    /**
     * Read-only view of the older "resolution" key. getOrNull yields null for the default -1 or
     * for an out-of-range ordinal, such as 7 when there are only 5 entries.
     */
    val legacyResolution: PictureResolution?
        get() = PictureResolution.entries.getOrNull(prefs.getInt("resolution", -1))

    /**
     * An out-of-range stored ordinal falls back to Off instead of throwing.
     */
    var flash: FlashSetting
        get() = FlashSetting.entries.getOrElse(prefs.getInt("flash", FlashSetting.Off.ordinal)) { FlashSetting.Off }
        set(v) = prefs.edit { putInt("flash", v.ordinal) }

    var wide: Boolean
        get() = prefs.getBoolean("wide", false)
        set(v) = prefs.edit { putBoolean("wide", v) }

    var docColor: Boolean
        get() = prefs.getBoolean("docColor", false)
        set(v) = prefs.edit { putBoolean("docColor", v) }

    /** PIN for leaving the kiosk, set by the administrator at provisioning ([KioskAdmin]); empty until then. */
    var kioskPin: String
        get() = prefs.getString("kioskPin", "") ?: ""
        set(v) = prefs.edit { putString("kioskPin", v) }

    // Update-Zustand
    var updating: Boolean
        get() = prefs.getBoolean("updating", false)
        set(v) = prefs.edit { putBoolean("updating", v) }

    var updateReady: Boolean
        get() = prefs.getBoolean("updateReady", false)
        set(v) = prefs.edit { putBoolean("updateReady", v) }

    /**
     * Stored under the key "filePath"; it is empty until it is set.
     */
    var updateFilePath: String
        get() = prefs.getString("filePath", "") ?: ""
        set(v) = prefs.edit { putString("filePath", v) }

    var hadError: Boolean
        get() = prefs.getBoolean("hadError", false)
        set(v) = prefs.edit { putBoolean("hadError", v) }
}
