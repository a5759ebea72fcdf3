/*
 * Turns an optional WebRTC stats snapshot into French display strings: a freshness line, image
 * size and codec, the connection path, the decoder, and an ordered map from metric labels to
 * formatted values. A value that is missing, negative, non-finite or not listed as measured shows
 * as "Non disponible".
 */
package cloud.miridex.lume

import java.text.DateFormat
import java.util.Date
import java.util.Locale

internal data class SessionStatsPresentation(
    val freshness: String,
    val image: String,
    val path: String,
    val decoder: String,
    val values: Map<String, String>,
) {
    companion object {
        private const val UNAVAILABLE = "Non disponible"

        fun from(stats: WebRtcSession.Stats?, nowMs: Long, connected: Boolean): SessionStatsPresentation {
            // Per-stream video details are used only when exactly one video stream is reported, so
            // zero or several streams leave video null.
            val video = stats?.takeIf { it.videoStreams == 1 }
            // A negative timestamp, or one later than nowMs, gives null rather than a negative
            // age.
            val receivedAge = stats
                ?.collectedElapsedMs
                ?.takeIf { it >= 0L && nowMs >= it }
                ?.let { nowMs - it }
            val observedAt = stats
                ?.collectedWallMs
                ?.takeIf { it > 0L }
                ?.let { DateFormat.getTimeInstance(DateFormat.MEDIUM).format(Date(it)) }
            val freshness = when {
                stats == null -> "Aucune mesure reçue pour cette session."
                !connected -> "Connexion interrompue · dernières mesures conservées."
                receivedAge == null -> "Date du relevé inconnue · actualité non confirmée."
                // Seconds are truncated, so an age of 3 500 ms reads as stale at "3 s", while 2
                // 999 ms reads as fresh at "2 s".
                receivedAge >= 3_000L -> "Mesures anciennes · dernier relevé il y a ${receivedAge / 1000} s."
                else -> "Relevé reçu il y a ${receivedAge / 1000} s · actualisation au plus une fois par seconde."
            } + if (observedAt != null) "\nRelevé de $observedAt" else ""
            val rtt = stats?.let {
                // The RTT is shown only if it was measured, exactly one candidate pair is
                // connected, and the value is finite and non-negative.
                it.rttMs.takeIf { rtt ->
                    it.rttMeasured &&
                        it.connectedCandidatePairs == 1 &&
                        rtt.isFinite() &&
                        rtt >= 0.0
                }
            }
            val image = when {
                // Two or more streams report unmerged measurements. Missing stats or zero streams
                // fall through to the unavailable image line.
                stats?.videoStreams != 1 && stats?.videoStreams?.let { it > 1 } == true -> "Plusieurs flux vidéo · mesures non consolidées"
                video == null || video.width <= 0 || video.height <= 0 -> "Image reçue · $UNAVAILABLE"
                else -> "${video.width} × ${video.height} · ${video.codec.takeIf { it != "?" && it.isNotBlank() } ?: "codec inconnu"}"
            }
            // The path is shown only with exactly one connected candidate pair and a non-blank
            // value other than "inconnu".
            val path = stats.takeIf { it?.connectedCandidatePairs == 1 }
                ?.path
                ?.takeIf { it.isNotBlank() && it != "inconnu" }
                ?: UNAVAILABLE
            val decoder = video?.decoder?.takeIf { it != "?" && it.isNotBlank() } ?: UNAVAILABLE
            // A value is formatted only if its metric is listed in measuredVideoMetrics and the
            // value is finite and non-negative. With decimals 0 it is truncated by toLong, so
            // 29.97 fps shows "29 i/s".
            fun metric(metric: ReceiverMetric, value: Number?, unit: String, decimals: Int = 0) =
                if (metric in video?.measuredVideoMetrics.orEmpty() && value != null &&
                    !value.toDouble().isInfinite() && !value.toDouble().isNaN() && value.toDouble() >= 0.0
                ) {
                    if (decimals == 0) "${value.toLong()} $unit" else "%.${decimals}f %s".format(Locale.getDefault(), value.toDouble(), unit)
                } else {
                    UNAVAILABLE
                }
            // linkedMapOf keeps display order. The bitrate in kbps is divided by 1000, so 4 250
            // kbps shows 4.25 Mbit/s, with the decimal separator set by the default locale.
            return SessionStatsPresentation(
                freshness = freshness,
                image = image,
                path = path,
                decoder = decoder,
                values = linkedMapOf(
                    "Images décodées" to metric(ReceiverMetric.FPS, video?.fps, "i/s"),
                    "Débit reçu" to metric(ReceiverMetric.BITRATE, video?.kbps?.div(1000.0), "Mbit/s", 2),
                    "Aller-retour réseau" to if (rtt != null) "%.1f ms".format(Locale.getDefault(), rtt) else UNAVAILABLE,
                    "Décodage moyen" to metric(ReceiverMetric.DECODE, video?.decodeMs, "ms", 1),
                    "Tampon vidéo" to metric(ReceiverMetric.BUFFER, video?.jitterMs, "ms", 1),
                    "Pertes sur l’intervalle" to metric(ReceiverMetric.LOSS, video?.packetsLost, "paquet(s)"),
                ),
            )
        }
    }
}
