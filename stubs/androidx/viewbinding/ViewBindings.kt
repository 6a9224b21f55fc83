// Stand-in for androidx.viewbinding.ViewBindings (not served): the child lookup the generated bindings call.
package androidx.viewbinding

import android.view.View
import android.view.ViewGroup

object ViewBindings {
    /** Sucht [id] unter den Kindern (samt deren Nachfahren) von [rootView], nicht in der Wurzel selbst. */
    @JvmStatic
    fun <T : View> findChildViewById(rootView: View, id: Int): T? {
        if (rootView !is ViewGroup) return null
        for (i in 0 until rootView.childCount) {
            @Suppress("UNCHECKED_CAST")
            rootView.getChildAt(i).findViewById<View>(id)?.let { return it as T }
        }
        return null
    }
}
