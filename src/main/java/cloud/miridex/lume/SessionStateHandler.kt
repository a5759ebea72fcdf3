package cloud.miridex.lume

import android.widget.Toast

internal class SessionStateHandler(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(st: String) {
        // Logged before posting, so every state is recorded even after the user stops.
        DiagLog.add("session: état=$st")
        // All UI fields change only inside this post, on the ui handler's thread.
        activity.ui.post {
            // Sortie utilisateur définitive : n'applique plus aucun état tardif.
            if (activity.userStopped) return@post
            if (activity.personalBrowsing) activity.actualiserBandeauSession()
            activity.status.text = st
            activity.mettreAJourPreparation(st)
            // Read once, so the ownership checks below use a single reference.
            val campagneProprietaire = activity.campaignExecution
            // Échec ou coupure : reconnexion, sauf si la campagne de latence possède la session.
            if ((st.startsWith("échec") || st.startsWith("interrompu")) &&
                (!activity.campagneLatencePossedeSession() || campagneProprietaire == null ||
                        !campagneProprietaire.ownsContext())) {
                // Un échec de transfert de commande ramène d'abord en spectateur.
                if (st.startsWith("échec")) {
                    // Control polling stops on every failure, whether or not spectator mode is
                    // restored.
                    activity.arreterPollingControle()
                    // With a null session or no restore, the pill and toast are left unchanged.
                    if (activity.session?.restoreSpectatorAfterFailedTransfer() == true) {
                        activity.receiverRolePill.text = "Spectateur · demander le contrôle"
                        Toast.makeText(
                            activity,
                            "Transfert non appliqué · retour en spectateur",
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
                // After an interruption the reconnect waits 3500 ms; after a failure it waits 500
                // ms.
                activity.scheduleReconnect(if (st.startsWith("interrompu")) 3500L else 500L)
            } else if (st == "connecté") {
                // Reconnecté : si la reconnexion était affichée, retour sur le stream.
                val reconnexionTechnique = activity.reconnectPresentation.active
                activity.effacerReconnexion()
                // Cancels a pending reconnect, so it cannot restart a session that recovered on
                // its own.
                activity.reconnectRunnable?.let { activity.ui.removeCallbacks(it); activity.reconnectRunnable = null
                    DiagLog.add("session: reconnexion programmée annulée (récup spontanée)") }
                if (activity.reconnectAttempt > 0) DiagLog.add("session: RECONNECTÉE après ${activity.reconnectAttempt} tentative(s)")
                // The attempt count resets here, so the next failure counts from zero again.
                activity.reconnectAttempt = 0
                activity.reconnecting = false
                activity.demarrerPollingControle()
                activity.enterSessionUi()
                // The launcher is hidden only if the reconnection screen was showing and a return
                // to the stream was requested.
                if (reconnexionTechnique && activity.reconnectReturnToStream) {
                    activity.montrerLanceur(false)
                }
                if (reconnexionTechnique && !activity.panneauOuvert()) {
                    activity.appliquerModeControleStream()
                }
                // Runs on every connection, so a missing first frame is detected again.
                activity.surveillerPremiereImage()
                // Le lancement perso en attente pour ce PC s'ouvre une fois connecté : une application
                // par lancerApp, un second écran par l'écran virtuel étendu ; le bureau n'a rien à ouvrir.
                activity.personalLaunchQueue.take(activity.activeCloudDevice?.id)?.let { launch ->
                    when {
                        launch.secondScreen -> activity.ouvrirEcranVirtuel(usage = VirtualDisplayUsage.DESKTOP_EXTEND)
                        launch.appId != null && launch.appId != "desktop" ->
                            activity.lancerApp(launch.appId, launch.appName ?: launch.appId)
                    }
                }
            }
        }
    }
}
