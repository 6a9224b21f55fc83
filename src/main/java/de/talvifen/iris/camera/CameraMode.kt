package de.talvifen.iris.camera

/** Der jeweils aktive Aufnahme-Modus der Kamera. */
enum class CameraMode { Photo, Code }
