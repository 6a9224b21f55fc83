package de.talvifen.iris.camera

/** Lage des Geräts mit Code (0/90/180/270) und Drehung der Bedienoberfläche. */
enum class DeviceOrientation(val code: String, val uiRotation: Float) {
    /**
     * uiRotation turns the interface against the device rotation, so Landscape pairs code 090 with
     * 270.
     */
    Portrait("000", 0f),          // Telefon hochkant
    Landscape("090", 270f),
    InvertedPortrait("180", 180f),
    InvertedLandscape("270", 90f),
}
