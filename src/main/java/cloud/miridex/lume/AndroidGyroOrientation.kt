/*
 * Screen orientations that select how gyro axes map to screen x and y.
 */
package cloud.miridex.lume

enum class AndroidGyroOrientation {
    PORTRAIT,
    LANDSCAPE_LEFT,
    LANDSCAPE_RIGHT,
    PORTRAIT_UPSIDE_DOWN,
}
