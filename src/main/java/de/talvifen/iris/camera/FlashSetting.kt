/*
 * Pairs each flash choice with the CameraX ImageCapture flash-mode constant exposed as cameraX.
 */
package de.talvifen.iris.camera

import androidx.camera.core.ImageCapture

/** Blitz-Einstellung mit dem zugehörigen CameraX-Blitzmodus. */
enum class FlashSetting(val cameraX: Int) {
    Auto(ImageCapture.FLASH_MODE_AUTO),
    On(ImageCapture.FLASH_MODE_ON),
    Off(ImageCapture.FLASH_MODE_OFF),
}
