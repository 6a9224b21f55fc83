// Stand-in for androidx.viewbinding.ViewBinding (not served): the interface the generated bindings implement.
package androidx.viewbinding

import android.view.View

/** Binding einer Layout-Datei; [root] (Java: getRoot()) ist deren Wurzel-View. */
interface ViewBinding {
    val root: View
}
