/*
 * Converts session preferences to a pipe-separated string and back, with the schema tag in the
 * first field. Encoding picks schema 2 or 3 by pointer speed. Decoding accepts schemas 1 to 3 and
 * fills fields that older schemas lack with defaults. It returns null on any malformed field
 * instead of guessing a value.
 */
package cloud.miridex.lume

internal object AndroidSessionPreferenceCodec {
    private const val SCHEMA = "3"

    fun encode(value: AndroidSessionPreferences): String {
        val speed = normalizePointerSpeed(value.pointerSpeed)
        // A normalized speed of exactly 1.0 drops the sixth field and tags schema 2. Any other
        // speed appends it and tags schema 3.
        val schema = if (speed == 1.0f) "2" else SCHEMA
        val baseFields = listOf(
            schema,
            value.quality.name,
            value.controlMode.wireName,
            if (value.gyroAimEnabled) "1" else "0",
            normalizeAndroidAudioOutputId(value.audioOutputId)
        )
        val allFields = if (speed == 1.0f) baseFields else baseFields + speed.toString()
        return allFields.joinToString("|")
    }

    fun decode(raw: String?): AndroidSessionPreferences? {
        val fields = raw?.split('|') ?: return null
        // The field count must match the schema tag, which keeps the fixed index reads below in
        // bounds.
        if (!compatibleSchema(fields)) return null
        val quality = runCatching { QualityPreset.valueOf(fields[1]) }.getOrNull() ?: return null
        val controlMode = when (fields[2]) {
            AndroidSessionControlMode.GAMEPAD.wireName -> AndroidSessionControlMode.GAMEPAD
            AndroidSessionControlMode.CLICK.wireName -> AndroidSessionControlMode.CLICK
            else -> return null
        }
        val gyroAimEnabled = when (fields[3]) {
            "1" -> true
            "0" -> false
            else -> return null
        }
        // Schema 1 carries no audio field, so it falls back to "default".
        val audioOutputId = if (fields[0] == "3" || fields[0] == "2") {
            normalizeAndroidAudioOutputId(fields[4])
        } else {
            "default"
        }
        val pointerSpeed = if (fields[0] == "3") {
            // An unparsable, non-finite or out-of-range speed fails the whole decode. Schemas 1
            // and 2 get 1.0.
            fields[5].toFloatOrNull()
                ?.takeIf { it.isFinite() && it in 0.5f..2.0f }
                ?: return null
        } else {
            1.0f
        }
        return AndroidSessionPreferences(
            quality = quality,
            controlMode = controlMode,
            gyroAimEnabled = gyroAimEnabled,
            audioOutputId = audioOutputId,
            pointerSpeed = pointerSpeed
        )
    }

    // Schema 1 has four fields, schema 2 adds the audio output, schema 3 adds the pointer speed.
    private fun compatibleSchema(fields: List<String>): Boolean =
        (fields.size == 4 && fields[0] == "1") ||
            (fields.size == 5 && fields[0] == "2") ||
            (fields.size == 6 && fields[0] == SCHEMA)
}
