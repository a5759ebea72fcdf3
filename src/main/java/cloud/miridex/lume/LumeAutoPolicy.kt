/*
 * Decides whether a previously proven automatic streaming pipeline may be reused for a host.
 * Callers compute `nativeLumeAutoHasManualOverride` and `nativeLumeAutoClientFingerprint`, then
 * pass them with the host identity and a stored proof to `resolveNativeLumeAutoDecision`. That
 * function checks its gates in a fixed order and returns the first failing reason, or `APPLIED`
 * with the proof's pipeline. Stored proofs are read from a JSON array by
 * `decodeNativeLumeAutoProofs` and kept in a capped, newest-first list by
 * `boundedNativeLumeAutoProofs`.
 */
package cloud.miridex.lume

import android.util.Base64
import org.json.JSONArray

/**
 * Proofs with any other `schemaVersion` are dropped during decoding.
 */
const val NATIVE_LUME_AUTO_SCHEMA_VERSION = 2
/**
 * 90 days in milliseconds, 90 × 86,400,000 = 7,776,000,000. The `L` suffixes keep the product in
 * `Long`, since it exceeds the `Int` range.
 */
const val NATIVE_LUME_AUTO_MAX_AGE_MS = 90L * 24L * 60L * 60L * 1_000L

/**
 * The result is true for any preference other than exactly "auto" (case-sensitive), for a preset
 * that does not keep the automatic backend, and for any non-null override or tag.
 */
fun nativeLumeAutoHasManualOverride(
    encoderPreference: String,
    codecPreference: String,
    transportPreference: String,
    quality: QualityPreset,
    fpsOverride: Int?,
    bitrateOverrideKbps: Int?,
    pacerMultiplierMilli: Int?,
    diagnosticTag: String?,
): Boolean = encoderPreference != "auto" ||
    codecPreference != "auto" ||
    transportPreference != "auto" ||
    !quality.keepsAutomaticBackend ||
    fpsOverride != null ||
    bitrateOverrideKbps != null ||
    pacerMultiplierMilli != null ||
    diagnosticTag != null

internal fun nativeLumeAutoClientFingerprint(
    profile: DeviceProfile,
    codecs: NativeCodecCapabilities,
): String {
    // Screen sides are sorted so rotation does not change the fingerprint. For example, 1080x2400
    // and 2400x1080 both produce "...|1080|2400|...".
    val canonical = listOf(
        "client-v1",
        "android_native",
        minOf(profile.screenW, profile.screenH),
        maxOf(profile.screenW, profile.screenH),
        profile.refreshHz,
        profile.cores,
        if (codecs.av1) "av1" else "-",
        if (codecs.hevc) "hevc" else "-",
        if (codecs.h264) "h264" else "-",
    ).joinToString("|")
    // The encoding is URL-safe, unpadded and single-line. `resolveNativeLumeAutoDecision` compares
    // fingerprints by plain string equality.
    return Base64.encodeToString(
        canonical.toByteArray(Charsets.UTF_8),
        Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP,
    )
}

internal fun resolveNativeLumeAutoDecision(
    lumeAutoEnabled: Boolean,
    hasManualOverride: Boolean,
    hostDeviceId: String?,
    hostFingerprint: String?,
    agentVersion: String?,
    clientFingerprint: String,
    currentCapabilities: NativeCodecCapabilities,
    proof: NativeLumeAutoProof?,
    nowEpochMs: Long = System.currentTimeMillis(),
): NativeLumeAutoDecision {
    // The gate and the manual override are checked before anything about the host, so they win
    // over every other reason.
    if (!lumeAutoEnabled) return NativeLumeAutoDecision(NativeLumeAutoDecisionReason.GATE_OFF)
    if (hasManualOverride) return NativeLumeAutoDecision(NativeLumeAutoDecisionReason.MANUAL_OVERRIDE)

    // Values are trimmed and null becomes empty, so a blank identity counts as unknown. Proof
    // fields are compared to these trimmed values exactly as stored.
    val currentDevice = hostDeviceId?.trim().orEmpty()
    val currentFingerprint = hostFingerprint?.trim().orEmpty()
    val currentAgent = agentVersion?.trim().orEmpty()
    if (currentDevice.isEmpty() || currentFingerprint.isEmpty() || currentAgent.isEmpty()) {
        return NativeLumeAutoDecision(NativeLumeAutoDecisionReason.HOST_UNKNOWN)
    }
    if (proof == null) return NativeLumeAutoDecision(NativeLumeAutoDecisionReason.PROOF_MISSING)
    if (!proof.structurallyValid) {
        return NativeLumeAutoDecision(NativeLumeAutoDecisionReason.INVALID_PROOF)
    }
    if (proof.hostDeviceId != currentDevice || proof.hostHardwareFingerprint != currentFingerprint) {
        return NativeLumeAutoDecision(NativeLumeAutoDecisionReason.HOST_CHANGED)
    }
    if (proof.hostAgentVersion != currentAgent) {
        return NativeLumeAutoDecision(NativeLumeAutoDecisionReason.AGENT_CHANGED)
    }
    if (proof.clientFingerprint != clientFingerprint) {
        return NativeLumeAutoDecision(NativeLumeAutoDecisionReason.CLIENT_CHANGED)
    }
    // A negative age, meaning a proof dated in the future, counts as expired. An age of exactly 90
    // days still passes.
    val age = nowEpochMs - proof.provenAtEpochMs
    if (age < 0L || age > NATIVE_LUME_AUTO_MAX_AGE_MS) {
        return NativeLumeAutoDecision(NativeLumeAutoDecisionReason.PROOF_EXPIRED)
    }
    // Even a matching, fresh proof is rejected if this device can no longer decode the proof's
    // codec.
    if (!currentCapabilities.supports(proof.pipeline.codec)) {
        return NativeLumeAutoDecision(NativeLumeAutoDecisionReason.CODEC_UNSUPPORTED)
    }
    return NativeLumeAutoDecision(NativeLumeAutoDecisionReason.APPLIED, proof.pipeline)
}

fun decodeNativeLumeAutoProofs(raw: String?): List<NativeLumeAutoProof> {
    if (raw.isNullOrBlank()) return emptyList()
    // Any exception while parsing discards the whole list, not just one entry. Entries that are
    // not objects, that `fromJson` maps to null, or that have a mismatched schema are skipped.
    return runCatching {
        val array = JSONArray(raw)
        buildList {
            for (index in 0 until array.length()) {
                val proof = array.optJSONObject(index)?.let(NativeLumeAutoProof::fromJson)
                if (proof?.schemaVersion == NATIVE_LUME_AUTO_SCHEMA_VERSION) add(proof)
            }
        }
    }.getOrDefault(emptyList())
}

fun boundedNativeLumeAutoProofs(
    existing: List<NativeLumeAutoProof>,
    proof: NativeLumeAutoProof,
    limit: Int = 32,
): List<NativeLumeAutoProof> {
    // This is an upsert. The new proof replaces any stored proof with the same host device id and
    // client fingerprint.
    val upserted = listOf(proof) + existing.filterNot {
        it.hostDeviceId == proof.hostDeviceId &&
            it.clientFingerprint == proof.clientFingerprint
    }
    // Sorted newest first. A limit below 1 still keeps one proof, and any proofs beyond the limit
    // are the oldest to be dropped.
    return upserted
        .sortedByDescending(NativeLumeAutoProof::provenAtEpochMs)
        .take(limit.coerceAtLeast(1))
}
