/*
 * Lists the selectable capture resolutions, each as a display label plus a pixel Size, with MP6 as
 * the default.
 */
package de.talvifen.iris.camera

import android.util.Size

/** Wählbare Bildauflösungen; [MAX] hat keine feste Größe. */
enum class PictureResolution(val label: String, val size: Size) {
    MP3("2048x1536 (3MP)", Size(2048, 1536)),
    MP5("2560x1920 (5MP)", Size(2560, 1920)),
    MP6("2816x2112 (6MP)", Size(2816, 2112)),
    MP8("3264x2448 (8MP)", Size(3264, 2448)),
    MP22("5632x4224 (22MP)", Size(5632, 4224)),
    MAX("", Size(0, 0)),
    ;

    companion object {
        /**
         * 2816x2112 pixels, about 6 megapixels.
         */
        val DEFAULT = MP6
    }
}
