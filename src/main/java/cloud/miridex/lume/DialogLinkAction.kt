package cloud.miridex.lume

import android.widget.Toast
import kotlin.jvm.internal.Ref

/**
 * Action positive du dialogue de lien entrant (appairage ou ami).
 *
 * Le lien n'est consommé que s'il est toujours en tête de file et que le compte
 * et la génération de connexion sont ceux du moment où le dialogue a été ouvert ;
 * sinon il est gardé et la décision est présentée de nouveau.
 */
internal class DialogLinkAction(
    private val activity: MainActivity,
    private val link: IncomingLink,
    val active: Boolean,
    private val keep: Ref.BooleanRef,
    private val loggedIn: Boolean,
    private val account: String?,
    private val accountGeneration: Long,
) : () -> Unit {
    override fun invoke() {
        val activity = activity
        // The link is no longer at the head of the queue, so it is left alone and keep is not
        // touched.
        if (activity.incomingLinks.peek() != link) {
            Toast.makeText(activity, "Lien expiré. Rouvre le lien pour recommencer.", Toast.LENGTH_LONG).show()
        } else if (active || activity.presenterDestinationInteractionBusy()) {
            keep.element = true
        } else if (!activity.cloud.isLoggedIn()) {
            // Logged out: the link is kept only if waitForLogin accepts it, then the login screen
            // is shown.
            keep.element = activity.incomingLinks.waitForLogin(link)
            activity.showLogin("Connecte-toi pour retrouver le lien en attente.")
        } else if (loggedIn && activity.cloud.email == account && accountGeneration == activity.loginGeneration && activity.incomingLinks.consume(link)) {
            when (link.type) {
                IncomingLinkType.PAIR -> {
                    activity.ouvrirAppairage()
                    activity.pairingPanel.showCode()
                    activity.pairingPanel.codeInput.setText(link.reference)
                }
                IncomingLinkType.FRIEND -> activity.ouvrirCodeFriends(link.reference)
                else -> Unit
            }
        } else {
            // Stale account or generation: the link stays queued and the decision is shown again
            // on the next UI loop pass.
            keep.element = true
            activity.ui.post { activity.presenterDestination() }
        }
    }
}
