/*
 * Session usages with a wire name and display label; every usage except DIAGNOSTIC persists.
 */
package cloud.miridex.lume

enum class NativeSessionUsage(val wireName: String, val label: String) {
    GAME("game", "Jeu"),
    DESKTOP("desktop", "Bureau"),
    SECOND_SCREEN("second_screen", "Second écran"),
    FILM("film", "Film"),
    VM("vm", "VM"),
    DIAGNOSTIC("diagnostic", "Diagnostic");

    val persists: Boolean get() = this != DIAGNOSTIC
}
