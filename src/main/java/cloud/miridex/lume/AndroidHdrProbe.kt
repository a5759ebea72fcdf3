/*
 * Builds `AndroidHdrCapabilities` from the display's reported HDR types and from hardware
 * decoders' HEVC and AV1 support. `probe` combines two helpers: one reads the display's HDR types
 * and the other scans the codec list once per MIME type. Any failure inside these helpers yields
 * empty or false results instead of an exception.
 */
package cloud.miridex.lume

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.view.Display
import java.util.Locale

/// Conservative Android HDR capability probe.
///
/// HDR mode names are display facts. They do not imply video transfer-function metadata exists
/// in the current stream, and the decoder's low-latency feature is not evidence of end-to-end
/// stream latency.
object AndroidHdrProbe {
    /**
     * A decoder counts as Main10-capable if it lists any one of these profiles.
     */
    private val hevcMain10Profiles = setOf(
        MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10,
        MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10,
        MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10HDR10Plus,
    )

    private val av1Main10Profiles = setOf(
        MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10,
        MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10HDR10,
        MediaCodecInfo.CodecProfileLevel.AV1ProfileMain10HDR10Plus,
    )

    /**
     * A null display gives no HDR modes, but the codec checks still run.
     */
    fun probe(display: Display?): AndroidHdrCapabilities {
        val hdrTypes = supportedHdrTypes(display)
        // Unknown HDR types are dropped and duplicates removed, so a display that reports only
        // unrecognized types has `hdrDisplay` false.
        val hdrModes = hdrTypes.asList().mapNotNull(::hdrModeName).distinct()
        val hevc = codecSupport(MediaFormat.MIMETYPE_VIDEO_HEVC, hevcMain10Profiles)
        val av1 = codecSupport(MediaFormat.MIMETYPE_VIDEO_AV1, av1Main10Profiles)

        // Low latency is true if either codec scan found the feature. `tenBitRenderPath` is always
        // false here.
        return AndroidHdrCapabilities(
            hdrDisplay = hdrModes.isNotEmpty(),
            hdrModes = hdrModes,
            hevcMain10 = hevc.first,
            av1Main10 = av1.first,
            decoderLowLatency = hevc.second || av1.second,
            tenBitRenderPath = false,
        )
    }

    private fun supportedHdrTypes(display: Display?): IntArray {
        if (display == null) return intArrayOf()
        return runCatching {
            // On newer releases this reads the current display mode's types; older releases use
            // the deprecated HDR capabilities, where a null value becomes empty.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                display.mode.supportedHdrTypes
            } else {
                @Suppress("DEPRECATION")
                display.hdrCapabilities?.supportedHdrTypes ?: intArrayOf()
            }
        }.getOrDefault(intArrayOf())
    }

    /**
     * Returns (any decoder lists a required profile, any decoder reports the low-latency feature).
     * The flags only ever turn true, so one matching decoder is enough.
     */
    private fun codecSupport(mime: String, requiredProfiles: Set<Int>): Pair<Boolean, Boolean> {
        var profileSupported = false
        var lowLatencySupported = false
        runCatching {
            // If listing fails partway through, the flags found before the failure are kept.
            MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
                .asSequence()
                .filterNot(MediaCodecInfo::isEncoder)
                .filter(::isHardware)
                .forEach { codec ->
                    val type = codec.supportedTypes.firstOrNull { it.equals(mime, ignoreCase = true) }
                        ?: return@forEach
                    val capabilities = codec.getCapabilitiesForType(type)
                    profileSupported = profileSupported || supportsAnyProfile(
                        capabilities.profileLevels.map { it.profile },
                        requiredProfiles,
                    )
                    // The low-latency feature is only queried on R and later; before that, it
                    // stays false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        lowLatencySupported = lowLatencySupported ||
                            runCatching { capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_LowLatency) }.getOrDefault(false)
                    }
                }
        }
        return profileSupported to lowLatencySupported
    }

    private fun isHardware(info: MediaCodecInfo): Boolean {
        // Before Q, a codec counts as hardware unless its name starts with either prefix below,
        // compared in lowercase.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return info.isHardwareAccelerated
        val name = info.name.lowercase(Locale.ROOT)
        return !name.startsWith("omx.google.") && !name.startsWith("c2.android.")
    }

    /**
     * An empty list of actual profiles gives false.
     */
    internal fun supportsAnyProfile(actual: List<Int>, expected: Set<Int>): Boolean =
        actual.any(expected::contains)

    /**
     * Returns null for any type not listed here, which lets `probe` drop it with `mapNotNull`.
     */
    internal fun hdrModeName(type: Int): String? = when (type) {
        Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION -> "dolby_vision"
        Display.HdrCapabilities.HDR_TYPE_HDR10 -> "hdr10"
        Display.HdrCapabilities.HDR_TYPE_HLG -> "hlg"
        Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS -> "hdr10_plus"
        else -> null
    }
}
