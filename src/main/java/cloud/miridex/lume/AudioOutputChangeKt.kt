/*
 * Turns a WebRTC stats snapshot into a French reception summary by testing, in order, connection,
 * freshness, packet count, whether PCM was measured, and audibility. The first failing test
 * decides the text. JvmName fixes the class name that Java callers see.
 */
@file:JvmName("AudioOutputChangeKt")

package cloud.miridex.lume

import android.os.SystemClock

fun audioReceptionSummary(
    stats: WebRtcSession.Stats?,
    connected: Boolean,
    nowMs: Long = SystemClock.elapsedRealtime()
): String {
    if (!connected || stats == null) {
        return "Réception audio : non mesurée sur la connexion actuelle."
    }
    // A negative timestamp counts as never collected. For example, collected at 50000 with now at
    // 61000 gives 11000 ms, which is over 10000, so the snapshot is stale. A now earlier than the
    // collection time is also treated as stale.
    if (
        stats.collectedElapsedMs < 0 ||
            nowMs < stats.collectedElapsedMs ||
            nowMs - stats.collectedElapsedMs > 10_000
    ) {
        return "Réception audio : instantané absent ou périmé. Actualise avant de conclure sur le son."
    }
    // Zero or negative counts both mean no audio packets.
    if (stats.audioPackets <= 0) {
        return "Aucun paquet audio observé dans cet instantané. Cela ne localise pas encore la panne."
    }
    if (!stats.audioMeasured) {
        return "Paquets audio reçus : ${stats.audioPackets}. " +
            "Niveau PCM non mesuré ; le nombre de paquets ne prouve pas qu’un son est audible."
    }
    val audible = if (stats.audioAudible) {
        "détecté avec sortie démarrée"
    } else {
        "silencieux ou sortie non confirmée"
    }
    return "Paquets audio reçus : ${stats.audioPackets}. Signal PCM $audible. " +
        "Ce n’est pas une preuve d’écoute physique."
}
