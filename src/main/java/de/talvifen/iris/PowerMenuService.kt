/*
 * Keeps a static reference to the connected accessibility service so that other code can ask it to
 * open the system power dialog. The reference is set in onServiceConnected and cleared on unbind
 * and on destroy. It is volatile, so a caller on another thread sees the latest value.
 */
package de.talvifen.iris

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

/** Bedienungshilfe, die den System-Ausschaltdialog oeffnen kann. */
class PowerMenuService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    /**
     * Events are ignored, since the service is used only for performGlobalAction.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    companion object {
        @Volatile
        private var instance: PowerMenuService? = null

        /** Oeffnet den Ausschaltdialog; false, wenn der Dienst nicht verbunden ist. */
        fun showPowerDialog(): Boolean =
            instance?.performGlobalAction(GLOBAL_ACTION_POWER_DIALOG) == true
    }
}
