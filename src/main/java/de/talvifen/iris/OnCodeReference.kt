/*
 * Exposes MainActivity.onCode on a bound receiver as a function of two strings, with the target's
 * name and JVM signature kept as reference metadata.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package de.talvifen.iris

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnCodeReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    2,
    receiver,
    MainActivity::class.java,
    "onCode",
    "onCode(Ljava/lang/String;Ljava/lang/String;)V",
    0,
),
    Function2<String, String, Unit> {
    /**
     * Throws ClassCastException unless the receiver is a MainActivity.
     */
    override fun invoke(p0: String, p1: String) {
        (receiver as MainActivity).onCode(p0, p1)
    }
}
