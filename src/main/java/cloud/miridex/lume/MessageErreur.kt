package cloud.miridex.lume

import android.content.Context
import java.io.IOException

/**
 * The user's text for a failed action: "Impossible de <action> : <cause>". Unknown errors never
 * show their technical message.
 */
object MessageErreur {
    fun pour(context: Context, error: Throwable, action: String): String {
        // "d’associer", "de te connecter".
        val de = if (action.firstOrNull()?.lowercaseChar()?.let { it in "aeéèêiîoôuh" } == true) "d’" else "de "
        return "Impossible $de$action : ${cause(error)}"
    }

    private fun cause(error: Throwable): String {
        val status = (error as? CloudException)?.status
        return when {
            status == 401 -> "e-mail ou mot de passe refusé, ou session expirée. Vérifie-les, puis reconnecte-toi."
            status == 403 -> "ce compte n’a pas accès à cette action."
            status == 404 -> "élément introuvable sur le service. Actualise Mes PC, puis réessaie."
            status == 409 -> "la demande a changé entre-temps. Actualise, puis réessaie."
            status == 429 -> "trop de demandes. Attends un moment avant de réessayer."
            // The inventory texts for the network and the service's own failures hold for any action.
            error is IOException || status in 500..599 ->
                inventoryFailureMessage(error).replaceFirstChar(Char::lowercaseChar)
            status != null -> "le service a refusé la demande (HTTP $status). Réessaie ou consulte l’aide."
            error is AgentTropAncienException -> "Helio est trop ancien sur ce PC. Mets-le à jour, puis réessaie."
            // Without a status, the client's own exceptions carry a text written for the user.
            error is CloudException ->
                error.message?.takeIf(String::isNotBlank) ?: "réponse inattendue. Réessaie ou consulte les diagnostics."
            else -> "réponse inattendue. Réessaie ou consulte les diagnostics."
        }
    }
}
