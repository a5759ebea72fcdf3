/*
 * Turns one SessionQualitySample into one SessionQualityExplanation. The explanation holds a code,
 * a severity, a French title and detail, and an optional suggested action. explain is a single
 * when expression, and the first branch that matches wins, so reordering branches changes the
 * diagnosis whenever several conditions hold at once. Private helpers classify the decoder label,
 * the route text, the transport name and the fallback reason by matching lowercase substrings, and
 * result builds the output. The object keeps no state, so calls need no particular order.
 */
package cloud.miridex.lume

/**
 * Converts one measured sample into a single actionable explanation. Checks run in priority
 * order: connection, fallback, transport switch, duplicated pipelines, missing image, software
 * decode, freeze, network repair, then soft quality issues. A healthy verdict is emitted only
 * when none of the bad conditions applies.
 */
object SessionQualityExplainer {
    fun explain(sample: SessionQualitySample): SessionQualityExplanation = when {
        // This is checked first, so a disconnected sample always yields connecting whatever its
        // other fields say, and that result carries no action.
        !sample.connected -> result(
            "connecting",
            SessionQualitySeverity.INFO,
            "Connexion en cours",
            "Lume cherche la meilleure voie disponible.",
        )
        // The detail text comes from keyword matching in fallbackDetail, and a null fallbackReason
        // gets its generic message.
        sample.fallbackActive -> result(
            "fallback_active",
            SessionQualitySeverity.WARNING,
            "Mode de secours actif",
            fallbackDetail(sample.fallbackReason),
            "Ouvre Diagnostic pour partager la cause exacte avec le support.",
        )
        // transportLabel matches the names it knows without regard to case, and any other name is
        // shown as Un transport alternatif.
        sample.alternativeTransportActive -> result(
            "alternative_transport",
            SessionQualitySeverity.INFO,
            "Transport vidéo alternatif",
            "${transportLabel(sample.transport)} remplace la vidéo WebRTC.",
            "Reviens à WebRTC pour rechercher la latence la plus faible.",
        )
        (sample.activeVideoPipelines ?: 0) > 1 -> result(
            "parallel_pipelines",
            SessionQualitySeverity.CRITICAL,
            "Plusieurs flux vidéo actifs",
            "La session consomme plusieurs pipelines en parallèle.",
            "Déconnecte puis reconnecte et envoie le diagnostic si cela revient.",
        )
        // This is reached only when connected with no fallback, no alternative transport and at
        // most one pipeline; bytesReceived above zero separates data that arrives but is never
        // shown from data that never arrives.
        !sample.mediaStarted -> if (sample.bytesReceived > 0) result(
            "decoder_no_image",
            SessionQualitySeverity.CRITICAL,
            "Le décodeur ne produit aucune image",
            "Des données vidéo arrivent, mais aucune image n’est affichée.",
            "Essaie le mode Dépannage puis partage le diagnostic.",
        ) else result(
            "no_video_data",
            SessionQualitySeverity.CRITICAL,
            "Aucune donnée vidéo reçue",
            "La connexion existe, mais le flux vidéo n’atteint pas ce client.",
            "Vérifie Helio et partage le diagnostic de cette session.",
        )
        // This ranks above every freeze and network check, so software decoding is reported even
        // when freezes or packet losses are also present.
        softwareDecoder(sample) -> result(
            "software_decode",
            SessionQualitySeverity.WARNING,
            "Décodage logiciel",
            "Le processeur décode la vidéo ; cela peut créer des saccades.",
            "Essaie un codec matériel ou l’application native sur cet appareil.",
        )
        // A new freeze or at least 250 ms of freeze time opens this branch, which then tries to
        // attribute a cause; for example, freezeMs 300, lossDelta 0, nackDelta 2 and decodeMs 25
        // give decode_late.
        sample.freezeDelta > 0 || sample.freezeMs >= 250.0 -> when {
            // These are the same loss and NACK thresholds as network_repairs below, but the freeze
            // turns them into network_loss.
            sample.lossDelta > 0 || sample.nackDelta >= 3 -> result(
                "network_loss",
                SessionQualitySeverity.WARNING,
                "Réseau instable sur ce relevé",
                "Les gels coïncident avec des pertes ou retransmissions.",
                "Rapproche-toi du Wi-Fi ou compare en Ethernet avant de changer la qualité.",
            )
            // Inside a freeze, slow decoding is tested before a high jitter buffer, whereas
            // outside a freeze the buffer is tested first.
            sample.decodeMs >= 20.0 -> result(
                "decode_late",
                SessionQualitySeverity.WARNING,
                "Décodage en retard",
                "Les gels coïncident avec un décodage trop long.",
                "Essaie un codec matériel ou une résolution plus adaptée au client.",
            )
            // This reuses the code buffer_high from the non-freeze branch, but with a different
            // detail and action.
            sample.jitterBufferMs >= 80.0 -> result(
                "buffer_high",
                SessionQualitySeverity.WARNING,
                "Tampon vidéo élevé",
                "Le client accumule du retard avant d’afficher les images.",
                "Partage le diagnostic : Lume distinguera réseau et cadence d’envoi.",
            )
            else -> result(
                "freeze_observed",
                SessionQualitySeverity.WARNING,
                "Gel vidéo détecté",
                "Le relevé prouve un arrêt d’image sans attribuer encore sa cause.",
                "Partage le diagnostic avant de modifier les réglages.",
            )
        }
        // This is reached only without a freeze, so any loss or three or more NACKs count as
        // repairs rather than instability.
        sample.lossDelta > 0 || sample.nackDelta >= 3 -> result(
            "network_repairs",
            SessionQualitySeverity.WARNING,
            "Le réseau répare des paquets",
            "La vidéo tient encore, mais des retransmissions sont nécessaires.",
            "Surveille les gels avant de réduire le débit.",
        )
        sample.jitterBufferMs >= 80.0 -> result(
            "buffer_high",
            SessionQualitySeverity.WARNING,
            "Tampon vidéo élevé",
            "Le client ajoute au moins 80 ms avant l’affichage.",
            "Partage le diagnostic si le retard ne redescend pas au calme.",
        )
        sample.decodeMs >= 20.0 -> result(
            "decode_slow",
            SessionQualitySeverity.WARNING,
            "Décodage lent",
            "Le client met au moins 20 ms à décoder chaque image.",
            "Essaie l’application native ou un codec matériel.",
        )
        // An fps of 0.0 skips this check and falls through to the route-based verdicts.
        sample.fps > 0.0 && sample.fps < 20.0 -> result(
            "low_frame_rate",
            SessionQualitySeverity.WARNING,
            "Cadence vidéo très faible",
            "Moins de 20 images par seconde sont réellement affichées.",
            "Ouvre Diagnostic pour localiser capture, encodage ou décodage.",
        )
        // This is tested before the LAN check, so a path containing both relay and lan is reported
        // as relay with INFO, not HEALTHY.
        isRelay(sample.path) -> result(
            "relay_healthy",
            SessionQualitySeverity.INFO,
            "Connexion via le relais",
            "Le flux reste chiffré de bout en bout et traverse Lume.",
        )
        // This is a substring match on the lowercased path, and any sample that passed every
        // earlier check and is not LAN ends in session_stable.
        sample.path.lowercase().contains("lan") -> result(
            "lan_healthy",
            SessionQualitySeverity.HEALTHY,
            "Connexion locale directe",
            "La vidéo reste dans le réseau local sur ce relevé.",
        )
        else -> result(
            "session_stable",
            SessionQualitySeverity.HEALTHY,
            "Session stable sur ce relevé",
            "Aucun gel, retard critique ou repli n’est détecté.",
        )
    }

    private fun softwareDecoder(sample: SessionQualitySample): Boolean {
        // A powerEfficient value of 0 alone marks software decoding, even when the label names a
        // hardware decoder; any other value, including null, defers to the label.
        if (sample.powerEfficient == 0) return true
        val label = sample.decoder.trim().lowercase()
        // Empty or placeholder labels are never treated as software decoding.
        if (label.isEmpty() || label == "?" || label == "n/a") return false
        // For example, MediaCodec SW lowercases to mediacodec sw, which ends with " sw" and
        // returns true, while swift matches no test and returns false.
        return "software" in label || "openh264" in label || label == "sw" || label.endsWith(" sw")
    }

    /**
     * Matches relay, relais or turn anywhere in the lowercased path.
     */
    private fun isRelay(path: String): Boolean {
        val route = path.lowercase()
        return "relay" in route || "relais" in route || "turn" in route
    }

    private fun transportLabel(transport: String) = when (transport.lowercase()) {
        "mjpeg-ws" -> "MJPEG-WS"
        "h264-ws" -> "H.264-WS"
        "hevc-ws" -> "HEVC-WS"
        "jpeg", "jpeg-polling" -> "JPEG"
        else -> "Un transport alternatif"
    }

    // Maps the fallback reason to a user-facing explanation by keyword.
    private fun fallbackDetail(reason: String?): String = when {
        // The branches are tested in order, so a reason such as manuel stall gets the manual
        // message; only this test trims, which cannot change a substring result.
        reason.orEmpty().trim().lowercase().let { "manuel" in it || "labo" in it } ->
            "Le mode de secours a été demandé manuellement."
        reason.orEmpty().lowercase().let { "aucune image" in it || "sans image" in it || "stall" in it } ->
            "WebRTC n’a pas fourni d’image dans le délai attendu."
        // A reason that matches none of the keywords, including a null one, falls to the generic
        // message.
        reason.orEmpty().lowercase().let { "ice" in it || "connexion" in it || "failed" in it } ->
            "La liaison WebRTC n’a pas pu rester utilisable."
        else -> "Le transport principal n’a pas livré une vidéo utilisable à temps."
    }

    /**
     * action defaults to null, which is how the connecting, relay and healthy verdicts omit a
     * suggestion.
     */
    private fun result(
        code: String,
        severity: SessionQualitySeverity,
        title: String,
        detail: String,
        action: String? = null,
    ) = SessionQualityExplanation(code, severity, title, detail, action)
}
