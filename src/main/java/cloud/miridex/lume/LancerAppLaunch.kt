package cloud.miridex.lume

/** Lance l'application `id` sur la cible via le client de signalisation. */
internal suspend fun lancerAppLaunch(cible: ConnectionTarget, id: String): Int? =
    SignalingClient().launch(cible, id)
