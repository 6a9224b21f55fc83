package de.talvifen.iris

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.provider.Settings
import android.util.Log
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Erkennung des Hotspot-Status und Oeffnen der Hotspot-Einstellungen
 * (geraete- und herstellerneutral).
 */
object Hotspot {

    private const val SETTINGS = "com.android.settings"
    private val WLAN_NAMES = Regex("^(wlan|ap|swlan|softap|wigig)\\d*$")
    private val HOTSPOT_PAGE = Regex("(WifiTether|WifiAp|Hotspot)\\w*Settings\\w*Activity\$", RegexOption.IGNORE_CASE)

    /**
     * Ist der Hotspot an — zuerst per isWifiApEnabled(), sonst ueber eine
     * aktive AP-Schnittstelle.
     */
    fun isOn(context: Context): Boolean {
        // Only a definite true is trusted here; false or null (reflection unavailable) falls
        // through to the interface check.
        if (legacyApEnabled(context) == true) return true
        return try {
            apInterfaceUp(context)
        } catch (_: Exception) {
            // Failing open keeps callers from treating the hotspot as off when the state cannot be
            // determined.
            true // wenn wir es gar nicht pruefen koennen: nicht faelschlich schliessen
        }
    }

    /**
     * Der Hotspot laeuft als eigene WLAN-Schnittstelle mit IPv4-Adresse,
     * zusaetzlich zum normalen WLAN. Ist keine solche da, ist er aus.
     */
    private fun apInterfaceUp(context: Context): Boolean {
        // Interfaces that carry an ordinary Wi-Fi network are collected so they are not mistaken
        // for the access point.
        val cm = context.getSystemService(ConnectivityManager::class.java)

        // WLAN-Netze finden und ihre Schnittstellen-Namen merken.
        val mainWlan = (cm?.allNetworks ?: emptyArray()).mapNotNull { network ->
            val caps = cm?.getNetworkCapabilities(network)
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true)
                cm?.getLinkProperties(network)?.interfaceName else null
        }.toSet()

        // getNetworkInterfaces() may return null; with no interfaces at all the hotspot counts as
        // off.
        val interfaces = NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
        if (interfaces.isEmpty()) return false
        // An AP interface must be up, not loopback, match the WLAN name pattern, differ from the
        // client Wi-Fi and hold an IPv4 address.
        return interfaces.any { ni ->
            ni.isUp && !ni.isLoopback && WLAN_NAMES.matches(ni.name) && ni.name !in mainWlan &&
                ni.inetAddresses.toList().any { it is Inet4Address }
        }
    }

    /** Aufruf von isWifiApEnabled() per Reflection; null, wenn nicht verfuegbar. */
    private fun legacyApEnabled(context: Context): Boolean? {
        return try {
            val wm = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager
            // Looked up at runtime because the method is not public API; any failure, including a
            // missing method, becomes null.
            val m = wm.javaClass.getMethod("isWifiApEnabled")
            m.invoke(wm) as? Boolean
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Sucht im Einstellungs-Paket Seiten, deren Name nach „Hotspot/Tethering"
     * klingt und die exportiert sind.
     */
    private fun findHotspotPages(context: Context): List<String> {
        return try {
            val pi = context.packageManager.getPackageInfo(SETTINGS, PackageManager.GET_ACTIVITIES)
            (pi.activities ?: emptyArray())
                .filter {
                    // Only exported, enabled activities can be started from this app; names
                    // containing "Test" are excluded.
                    it.exported && it.enabled &&
                        HOTSPOT_PAGE.containsMatchIn(it.name) &&
                        !it.name.contains("Test")
                }
                .map { it.name }
        } catch (_: Exception) {
            // If the settings package or its activity list cannot be read, only the fixed
            // candidates are tried.
            emptyList()
        }
    }

    /** Oeffnet die Hotspot-Einstellungen — geraete- und versionsunabhaengig. */
    fun openSettings(activity: Activity) {
        // Called before any launch so Kiosk permits leaving the app for settings.
        Kiosk.allowSettings(activity)

        // Direktwege: vordefinierte Intent-Aktionen.
        val direct = listOf(
            "com.android.settings.WIFI_TETHER_SETTINGS",
            "android.settings.WIFI_AP_SETTINGS"
        ).map { Intent(it).setPackage(SETTINGS) }

        // Bekannte benannte Seiten.
        val known = listOf(
            "com.android.settings.Settings\$WifiApSettingsActivity",
            "com.android.settings.Settings\$WifiTetherSettingsActivity"
        )
        // Fixed names come first, and scanned pages that repeat them are dropped so each class is
        // tried once.
        val named = known + findHotspotPages(activity).filterNot { it in known }
        val namedIntents = named.map { Intent().setClassName(SETTINGS, it) }

        // Order runs from most specific to most general; the generic wireless settings screen is
        // the last resort.
        val candidates = direct + namedIntents + listOf(
            Intent().setClassName(
                SETTINGS, "com.android.settings.TetherSettings"),
            Intent().setClassName(
                SETTINGS, "com.android.settings.Settings\$TetherSettingsActivity"),
            Intent(Settings.ACTION_WIRELESS_SETTINGS)
        )

        // The first intent that starts without an exception wins; if all fail, nothing opens and
        // each failure is only logged.
        for (intent in candidates) {
            try {
                activity.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                Log.i("IRIS", "Hotspot-Einstellungen: ${intent.component ?: intent.action} geoeffnet")
                return
            } catch (e: Exception) {
                Log.i("IRIS", "Hotspot-Einstellungen: ${intent.component ?: intent.action} nicht verfuegbar: $e")
            }
        }
    }
}
