package cloud.miridex.lume

/**
 * What the personal shell can tell about a catalogue it cannot show (onCatalog). The shell itself
 * reports EmptyEligible (no PC paired) and Error (a failed read); the other states are the
 * activity's.
 */
sealed class CloudCatalogState {
    object NeedsLogin : CloudCatalogState()
    object Suspended : CloudCatalogState()
    object EmptyEligible : CloudCatalogState()
    object Loading : CloudCatalogState()
    class Error(val message: String) : CloudCatalogState()

    fun detail(): String = when (this) {
        NeedsLogin -> "Connecte-toi à ton compte pour voir tes PC."
        Suspended -> "L’accès de ton compte est suspendu."
        EmptyEligible -> "Ton compte est prêt, mais aucun PC n’est appairé. Lance Helio sur ton PC puis ajoute son code."
        Loading -> "Lecture de la bibliothèque en cours…"
        is Error -> message.ifBlank { "Impossible de lire les applications de ce PC." }
    }
}
