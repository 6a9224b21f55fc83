package de.talvifen.iris.camera

/**
 * Target zoom stage for telephoto; MIN_TELE_STAGE and MIN_OPTICAL_TELE bound it from below.
 */
private const val TELE_STAGE = 5f
private const val MIN_TELE_STAGE = 3f
private const val MIN_OPTICAL_TELE = 2.5f
private const val FOCUS_MAX_MS = 1_200L
private const val JPEG_QUALITY = 95
