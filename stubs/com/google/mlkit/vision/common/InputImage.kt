// Stand-in for ML Kit's InputImage: keeps the camera frame and its rotation for the ZXing-based BarcodeScanner stand-in.
package com.google.mlkit.vision.common

import android.media.Image

/** Kamerabild samt Drehung (Grad im Uhrzeigersinn bis aufrecht). */
class InputImage private constructor(val mediaImage: Image, val rotationDegrees: Int) {
    companion object {
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int) = InputImage(image, rotationDegrees)
    }
}
