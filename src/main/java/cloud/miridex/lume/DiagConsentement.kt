package cloud.miridex.lume

import android.app.AlertDialog
import android.content.Context

/**
 * Consentement au diagnostic automatique. Par défaut ACTIF.
 * L'utilisateur en est informé UNE fois par un avis.
 */
internal object DiagConsentement {

    private const val PREFS = "lume"
    private const val K_ACTIF = "diag_auto_v1"
    private const val K_INFORME = "diag_informe_v2"

    const val TITRE = "Lume envoie des données techniques"
    const val CORPS =
        "Pour corriger les problèmes que tu rencontres, Lume transmet automatiquement les journaux " +
        "techniques de l'application et de Helio : images par seconde, latence, codec utilisé, " +
        "erreurs et version installée. Pour identifier la source capturée, Helio peut aussi " +
        "journaliser le nom d'une application, d'une fenêtre ou un chemin technique.\n\n" +
        "Ne sont JAMAIS transmis : une image de ton écran, ce que tu tapes ou le contenu de tes fichiers.\n\n" +
        "Ces données sont effacées au bout de 30 jours. Tu peux couper l'envoi à tout moment dans les réglages."
    const val BOUTON = "J'ai compris"
    const val AUTORISER = "Autoriser"
    const val COUPER = "Ne pas envoyer"

    private fun p(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Envoi autorisé. L'état explicite reste prioritaire sur le défaut. */
    fun actif(c: Context): Boolean =
        p(c).getBoolean(K_ACTIF, consentementDiagnosticParDefaut(false))

    /** Enregistre le choix de l'utilisateur et le journalise. */
    fun definirActif(c: Context, v: Boolean) {
        // `apply` is asynchronous and unconfirmed. Use `definirActifConfirme` when the write must
        // be verified.
        p(c).edit().putBoolean(K_ACTIF, v).apply()
        DiagLog.add("diag: envoi automatique ${if (v) "activé" else "coupé"} par l'utilisateur")
    }

    /** Écriture confirmée puis relue. */
    internal fun definirActifConfirme(c: Context, value: Boolean) {
        // A failed commit or a mismatched read-back throws before the choice is logged.
        check(p(c).edit().putBoolean(K_ACTIF, value).commit()) { "Enregistrement du choix non confirmé" }
        check(actif(c) == value)
        DiagLog.add("diag: envoi automatique ${if (value) "activé" else "coupé"} par l'utilisateur")
    }

    private fun dejaInforme(c: Context) = p(c).getBoolean(K_INFORME, false)

    /**
     * Affiche l'avis si l'utilisateur ne l'a jamais eu, puis poursuit [apres].
     * Court-circuite immédiatement s'il est déjà informé.
     */
    fun informerSiBesoin(c: Context, apres: () -> Unit) {
        // `K_INFORME` is set only by the dialog buttons. Once it is set, `apres` runs immediately
        // with no dialog.
        if (dejaInforme(c)) { apres(); return }
        AlertDialog.Builder(c)
            .setTitle(TITRE)
            .setMessage(CORPS)
            .setCancelable(false)
            .setPositiveButton(BOUTON) { _, _ ->
                p(c).edit().putBoolean(K_INFORME, true).apply(); definirActif(c, true); apres()
            }
            .setNegativeButton(COUPER) { _, _ ->
                p(c).edit().putBoolean(K_INFORME, true).apply(); definirActif(c, false); apres()
            }
            .show()
    }
}
