package cloud.miridex.lume

import org.json.JSONArray
import org.json.JSONObject

/**
 * Profil d'appareil sérialisé en JSON : écran, densité, cadence, cœurs,
 * codecs pris en charge et, si connues, les capacités HDR.
 */
data class DeviceProfile(
    val screenW: Int,
    val screenH: Int,
    val dpr: Double,
    val refreshHz: Int,
    val cores: Int,
    val hdr: AndroidHdrCapabilities? = null,
    // Exclusive audio lease held by this client, if any; the exact-format offer drops it.
    val audioExclusiveLease: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("screenW", screenW)
        put("screenH", screenH)
        put("dpr", dpr)
        put("refreshHz", refreshHz)
        put("cores", cores)
        put("av1", CodecSupport.av1)
        put("hevc", CodecSupport.hevc)
        put("h264", CodecSupport.h264)
        // These fixed fields mark the payload as coming from the native Android client.
        put("ios", false)
        put("client_natif", true)
        put("platform", "android_native")
        // HDR entries are added last, so same-named keys replace earlier fields. Collections
        // become JSON arrays.
        hdr?.wireValues()?.forEach { (key, value) -> put(key, if (value is Collection<*>) JSONArray(value) else value) }
    }
}
