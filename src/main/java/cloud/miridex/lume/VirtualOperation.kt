package cloud.miridex.lume

/**
 * Opération d'écran virtuel suivie côté client. Tant que sa phase n'est pas
 * ABSENT, elle bloque une nouvelle création.
 */
internal data class VirtualOperation(
    val clientId: String,
    val revision: Long,
    val phase: VirtualOperationPhase,
    val startedMs: Long,
    val sessionId: String? = null,
) {
    /**
     * Every phase except ABSENT blocks, including RESTORING and RELEASING, so an unconfirmed
     * restore or release still prevents a new creation.
     */
    val blocksCreation: Boolean
        get() = phase != VirtualOperationPhase.ABSENT

    /** Cette note n'assimile jamais le retrait logique à une restauration physique. */
    val note: String
        get() = when (phase) {
            // The when is exhaustive, so a new phase will not compile until it gets its own note.
            VirtualOperationPhase.CREATING ->
                "Création précédente non confirmée. Vérifie l’état du PC avant de recommencer."
            VirtualOperationPhase.ACTIVE ->
                "Création acceptée par Helio. La restauration de cet écran n’est pas encore confirmée."
            VirtualOperationPhase.RESTORING ->
                "Restauration non confirmée. Le suivi a été conservé sur cet appareil."
            VirtualOperationPhase.RELEASING ->
                "Libération demandée. L’écran peut être conservé si un autre appareil l’utilise ; restauration non confirmée."
            VirtualOperationPhase.ABSENT ->
                "Aucune session virtuelle active observée sur le PC. Cela ne certifie pas sa disposition physique."
        }
}
