package cloud.miridex.lume

import kotlin.text.RegexOption
import org.json.JSONObject

/**
 * Keeps the "/h/" or "/r/" prefix and replaces the next segment, up to "/", "?", "#" or
 * whitespace. For example, "/r/abc/x?token=q" becomes "/r/REDACTED/x?token=REDACTED".
 */
private val relayPathTokenRegex = Regex("(/(?:h|r)/)[^/?#\\s]+")
/**
 * The parameter name matches in any case, and the captured prefix keeps the original casing.
 */
private val relayQueryTokenRegex = Regex("([?&]token=)[^&#\\s]+", RegexOption.IGNORE_CASE)

/**
 * Masque le jeton d'accès contenu dans une URL relay, qu'il figure dans un
 * chemin `/h/` ou `/r/` ou dans le paramètre `token`.
 */
internal fun redactRelayToken(url: String): String =
    url
        .replace(relayPathTokenRegex) { "${it.groupValues[1]}REDACTED" }
        .replace(relayQueryTokenRegex) { "${it.groupValues[1]}REDACTED" }

/**
 * Choisit le codec effectivement encodé par le PC. H.264 reste le repli universel ;
 * HEVC n'est retenu que si sa ligne rtpmap est réellement présente dans l'offre SDP.
 */
internal fun reconcileVideoCodec(
    preferred: String,
    sdp: String,
    av1HardwareDecode: Boolean,
): String = when (preferred.lowercase()) {
    "av1" -> when {
        // AV1 needs both hardware decode and an AV1 rtpmap. Otherwise HEVC is preferred over H.264
        // when it is offered.
        av1HardwareDecode && sdp.contains("AV1/90000", ignoreCase = true) -> "av1"
        sdp.contains("H265/90000", ignoreCase = true) -> "hevc"
        else -> "h264"
    }
    "hevc" -> if (sdp.contains("H265/90000", ignoreCase = true)) "hevc" else "h264"
    else -> "h264"
}

/**
 * Un ordre Fermer n'est exposé qu'avec une affirmation explicite Helio sur un
 * écran virtuel Helio. Une sortie locale Windows n'est jamais gérée par cet
 * écran, quel que soit le drapeau réseau reçu.
 */
internal fun sanitizedMonitorCanKill(kind: MonitorDisplayKind, wireCanKill: Boolean): Boolean =
    kind == MonitorDisplayKind.VIRTUAL_LUME && wireCanKill

/**
 * Plafonne la qualité selon le préréglage simple, sauf lorsque des valeurs LAB
 * explicites ont été fournies.
 */
internal fun applySimpleQualityPriority(
    base: StreamQuality,
    preset: QualityPreset,
    explicitLabValues: Boolean = false,
): StreamQuality {
    // Explicit LAB values bypass every cap.
    if (explicitLabValues) return base
    return when (preset) {
        // Example: 120 fps, 15000 kbps, maxWidth 0 becomes 60 fps, 8000 kbps, 1280. A non-positive
        // maxWidth means unbounded, so the cap is applied.
        QualityPreset.FLUIDITE -> base.copy(
            fps = minOf(base.fps, 60),
            bitrateKbps = minOf(base.bitrateKbps, 8_000),
            maxWidth = if (base.maxWidth > 0) minOf(base.maxWidth, 1280) else 1280,
        )
        QualityPreset.IMAGE -> base.copy(fps = minOf(base.fps, 30))
        // Les autres préréglages conservent les valeurs de base.
        else -> base
    }
}

internal fun parseVirtualActiveSession(json: JSONObject?): VirtualActiveSession? {
    if (json == null) return null
    // optString gives "" for a missing key and "null" for a JSON null, so both are rejected.
    val sessionId = json.optString("session_id").takeIf { it.isNotBlank() && it != "null" } ?: return null
    val usage = when (json.optString("mode")) {
        "desktop_extend" -> VirtualDisplayUsage.DESKTOP_EXTEND
        "game_solo" -> VirtualDisplayUsage.GAME_SOLO
        // Contrat fermé : seuls les deux modes connus existent. Un mode futur ou
        // inconnu ne doit jamais être déguisé en un autre usage Helio.
        else -> return null
    }
    return VirtualActiveSession(
        sessionId = sessionId,
        usage = usage,
        width = json.optInt("width"),
        height = json.optInt("height"),
        refreshHz = json.optInt("refresh_hz", 60),
        monitor = json.takeIf { it.has("monitor") && !it.isNull("monitor") }?.optInt("monitor"),
        clientId = json.optString("client_id").takeIf { it.isNotBlank() && it != "null" },
    )
}

/** Renvoie null si le champ est absent ou n'est pas un booléen. */
internal fun parseDesktopExtendEnabled(json: JSONObject): Boolean? =
    json.opt("desktop_extend_enabled") as? Boolean

/**
 * Revalide une création contre le dernier inventaire local : format disponible,
 * aucune session active et second écran autorisé pour l'usage bureau étendu.
 */
internal fun VirtualDisplayInfo.requireCreation(
    mode: VirtualMode,
    usage: VirtualDisplayUsage,
) {
    // Width, height and refresh must match one listed mode exactly. A failed check throws
    // IllegalStateException with the message.
    check(disponible && modes.any {
        it.width == mode.width && it.height == mode.height && it.refreshHz == mode.refreshHz
    }) { "Ce format d’écran virtuel n’est plus disponible sur le PC. Actualise ses capacités." }
    check(activeSession == null) {
        "Un écran virtuel est déjà actif. Vérifie son état avant de créer un autre écran."
    }
    // Only DESKTOP_EXTEND needs permission, and an unknown (null) flag counts as refused.
    check(usage != VirtualDisplayUsage.DESKTOP_EXTEND || desktopExtendEnabled == true) {
        "Second écran non autorisé par Helio. Actualise ses capacités ; aucune conversion en mode Jeu n’a été demandée."
    }
}

/** Lit la réponse de création d'un écran virtuel. */
internal fun parseVirtualPlayResult(json: JSONObject): VirtualPlayResult = VirtualPlayResult(
    ok = json.opt("ok") == true,
    device = json.optString("device").takeIf { it.isNotBlank() && it != "null" },
    monitor = json.takeIf { it.has("monitor") && !it.isNull("monitor") }?.optInt("monitor"),
    lance = json.optString("lance").takeIf { it.isNotBlank() && it != "null" },
    activeSession = parseVirtualActiveSession(json.optJSONObject("session")),
)

internal fun parseVirtualRestoreResult(json: JSONObject): VirtualRestoreResult {
    val detachedByLegacyResponse = json.opt("restaure") == true
    return VirtualRestoreResult(
        restaure = detachedByLegacyResponse,
        verified = (if (json.has("verified")) json.opt("verified") == true else detachedByLegacyResponse) &&
            json.opt("ok") != false,
        pnpKillEnabled = json.optBoolean("pnp_kill_enabled", false),
        pnpKilled = json.takeIf { it.has("pnp_killed") && !it.isNull("pnp_killed") }
            ?.optBoolean("pnp_killed"),
        pnpError = json.optString("pnp_error").takeIf { it.isNotBlank() && it != "null" },
    )
}
