package cloud.miridex.lume

/** Le nom du codec vidéo d'après son type MIME, "?" s'il est inconnu ou non vidéo. */
fun receivedVideoCodec(codecId: String?, mimeById: Map<String, String>): String {
    val mime = codecId?.let(mimeById::get) ?: return "?"
    if (!mime.startsWith("video/", ignoreCase = true)) return "?"
    val name = mime.substringAfter('/')
    // "video/H265" and "video/hevc" give "HEVC". "video/VP9" gives "VP9", and "audio/opus" gives
    // "?".
    return if (name.equals("H265", true) || name.equals("HEVC", true)) "HEVC" else name
}
