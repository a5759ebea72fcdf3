package cloud.miridex.lume

/** Levée quand une action est déjà en cours sur l'agent (HTTP 409). */
class ActionOccupeeException(message: String) : Exception(message)
