package cloud.miridex.lume

/** Levée quand l'agent refuse l'action (HTTP 403). */
class ActionRefuseeException(message: String) : Exception(message) {
    val detail: String? get() = message
}
