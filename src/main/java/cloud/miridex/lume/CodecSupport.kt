package cloud.miridex.lume

import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build

/**
 * Sondage **local** des codecs vidéo que CET appareil sait décoder en matériel, via
 * [MediaCodecList].
 *
 * [preferred] retient HEVC si dispo, sinon H.264. On n'annonce jamais AV1 ici.
 * C'est un test décodeur, pas encodeur.
 */
object CodecSupport {
    /**
     * Any exception while listing codecs counts as no hardware decoder.
     */
    private fun hasHardwareDecoder(mime: String): Boolean = runCatching {
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { info ->
            if (info.isEncoder) return@any false
            info.supportedTypes.any { type ->
                type.equals(mime, ignoreCase = true) &&
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // From Android Q (API 29) the platform flag replaces the name heuristic.
                        info.isHardwareAccelerated
                    } else {
                        // Avant Q : heuristique par nom — les décodeurs logiciels
                        // traînent leur fournisseur (c2.android.* / OMX.google.*).
                        val nom = info.name.lowercase()
                        !nom.startsWith("omx.google.") && !nom.startsWith("c2.android.")
                    }
            }
        }
    }.getOrDefault(false)

    /**
     * Each probe runs once, on first read, and its result stays cached, so av1 is probed only when
     * describe() is called.
     */
    val h264: Boolean by lazy { hasHardwareDecoder(MediaFormat.MIMETYPE_VIDEO_AVC) }
    val hevc: Boolean by lazy { hasHardwareDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC) }
    val av1: Boolean by lazy { hasHardwareDecoder(MediaFormat.MIMETYPE_VIDEO_AV1) }

    /** Le codec préféré par cet appareil : HEVC si décodable en matériel, sinon H.264. */
    fun preferred(): String = if (hevc) "hevc" else "h264"

    /** Résumé humain des décodeurs matériels. */
    fun describe(): String = "h264=$h264 hevc=$hevc av1=$av1 → ${preferred()}"
}
