package cloud.miridex.lume

/**
 * Every value requires restoration, so requiresRestore is never false.
 */
enum class NativeLatencyCampaignEnd(
    val requiresRestore: Boolean,
) {
    // Toute fin de campagne, abandon et erreur compris, exige la même
    // restauration que le succès.
    SUCCES(requiresRestore = true),
    ABANDON(requiresRestore = true),
    ERREUR(requiresRestore = true),
}
