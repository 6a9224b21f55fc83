// Stand-in for ML Kit's BarcodeScanning entry point: hands out the ZXing-based BarcodeScanner stand-in.
package com.google.mlkit.vision.barcode

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}
