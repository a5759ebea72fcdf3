package cloud.miridex.lume

/** Levée quand l'agent est trop ancien. */
class AgentTropAncienException(message: String) : Exception(message)
