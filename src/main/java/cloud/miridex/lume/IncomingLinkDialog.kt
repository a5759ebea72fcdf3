/*
 * Builds, without showing, a themed confirmation dialog for an incoming link, titled with the link
 * type's label. The message is picked in priority order: an active session wins, then a missing
 * login, then the link type. So a logged-out user during a session still sees the waiting message.
 * The positive label follows the same order, and both buttons only forward to the caller's
 * callbacks.
 */
package cloud.miridex.lume

import android.content.Context
import androidx.appcompat.app.AlertDialog

internal fun incomingLinkDialog(
    context: Context,
    type: IncomingLinkType,
    active: Boolean,
    loggedIn: Boolean,
    account: String?,
    onContinue: () -> Unit,
    onIgnore: () -> Unit,
): AlertDialog = AlertDialog.Builder(context, R.style.Theme_Lume_Dialog)
    .setTitle(type.label)
    .setMessage(
        when {
            active -> "Une session ou un autre parcours est en cours : rien ne sera interrompu " +
                "et aucun contrôle ne sera transféré. Ce lien peut attendre quelques minutes, " +
                "jusqu’à ton retour à l’accueil hors session."
            !loggedIn -> "Connecte-toi pour retrouver cette destination. Le code reste " +
                "seulement en mémoire pendant quelques minutes ; sa validité et tes droits " +
                "seront ensuite vérifiés par le serveur."
            // A null account name falls back to a generic "connected" wording in the text.
            type == IncomingLinkType.PAIR -> "Compte : ${account ?: "connecté"}. Le formulaire " +
                "d’association sera prérempli. Rien ne sera associé tant que tu n’auras pas confirmé."
            else -> "Compte : ${account ?: "connecté"}. Tu pourras présenter ce code au serveur, " +
                "puis consulter l’hôte et les droits avant d’accepter. Le lien seul ne lance aucune session."
        }
    )
    .setNegativeButton("Ignorer le lien") { _, _ -> onIgnore() }
    .setPositiveButton(
        when {
            active -> "Garder pour après"
            !loggedIn -> "Se connecter"
            else -> "Continuer"
        },
    ) { _, _ -> onContinue() }
    .create()
