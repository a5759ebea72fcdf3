/*
 * Snapshots the CodecSupport flags into a value and answers codec-name queries against them,
 * ignoring case.
 */
package cloud.miridex.lume

internal data class NativeCodecCapabilities(
    val h264: Boolean,
    val hevc: Boolean,
    val av1: Boolean,
) {
    /**
     * Unknown names such as "vp9" return false, while "HEVC" matches the hevc flag.
     */
    fun supports(codec: String): Boolean = when (codec.lowercase()) {
        "h264" -> h264
        "hevc" -> hevc
        "av1" -> av1
        else -> false
    }

    companion object {
        fun current() = NativeCodecCapabilities(
            h264 = CodecSupport.h264,
            hevc = CodecSupport.hevc,
            av1 = CodecSupport.av1,
        )
    }
}
