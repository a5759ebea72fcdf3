/*
 * Maps each orientation choice to an Android requested-orientation constant. Each choice carries a
 * storage id for persistence and a French label for display.
 */
package cloud.miridex.lume

import android.content.pm.ActivityInfo

enum class AndroidOrientationMode(val storageId: String, val label: String) {
    DEFAULT("default", "Défaut Lume"),
    AUTO("auto", "Automatique (capteur)"),
    PORTRAIT("portrait", "Portrait"),
    LANDSCAPE("landscape", "Paysage"),
    REVERSE_LANDSCAPE("reverse-landscape", "Paysage inversé");

    fun requestedOrientation(inSession: Boolean, console: Boolean = false): Int = when (this) {
        // DEFAULT follows the sensor within landscape during a session or on a console, and within
        // portrait otherwise.
        DEFAULT -> if (inSession || console) ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE else ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        AUTO -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        REVERSE_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
    }

    companion object {
        /**
         * A null or unknown id falls back to DEFAULT.
         */
        fun fromStorage(value: String?): AndroidOrientationMode =
            entries.find { it.storageId == value } ?: DEFAULT
    }
}
