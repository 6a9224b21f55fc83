/*
 * Exposes MainActivity.onOrientationChanged on a bound receiver as a one-argument function of
 * DeviceOrientation, with the target's name and JVM signature kept as reference metadata.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package de.talvifen.iris

import de.talvifen.iris.camera.DeviceOrientation
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OnOrientationChangedReference(
    receiver: Any?,
) : FunctionReferenceImpl(
    1,
    receiver,
    MainActivity::class.java,
    "onOrientationChanged",
    "onOrientationChanged(Lde/talvifen/iris/camera/DeviceOrientation;)V",
    0,
),
    Function1<DeviceOrientation, Unit> {
    /**
     * The receiver must be a MainActivity.
     */
    override fun invoke(p0: DeviceOrientation) {
        (receiver as MainActivity).onOrientationChanged(p0)
    }
}
