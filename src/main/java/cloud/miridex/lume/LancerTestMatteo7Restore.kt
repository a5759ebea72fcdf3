/*
 * Computes the final monitored time, stores a host capacity proof when the run completed, writing
 * is allowed and the signed-in account owns the report, then passes the possibly adjusted request
 * to restaurerCampagneNative and returns its result.
 */
package cloud.miridex.lume

import android.content.SharedPreferences
import android.os.SystemClock
import kotlin.jvm.internal.Ref

internal suspend fun MainActivity.lancerTestMatteo7Restore(
    campaign: OwnedLabCampaign,
    monitoredMs: Ref.LongRef,
    connectedAt: Ref.ObjectRef<Long?>,
    shouldWrite: Boolean,
    completed: Ref.BooleanRef,
    isCurrent: () -> Boolean,
    owner: String,
    measurements: NativeMatteo7Run,
    target: String,
    session: String,
    memorized: Ref.BooleanRef,
    request: MainActivity.CampaignSessionSnapshot,
    prefs: SharedPreferences?,
): String {
    // Zero when the session never reached its first frame.
    monitoredMs.element = connectedAt.element
        ?.let { SystemClock.elapsedRealtime() - it } ?: 0L
    if (shouldWrite && completed.element && isCurrent()) {
        if (nativeReportOwner(cloud.email) == owner) {
            measurements.proof(target, session, monitoredMs.element)?.let { proof ->
                memorized.element = runCatching {
                    AndroidLumeAutoProofStore(prefs!!, "mf_host_capacities_v1")
                        .save(proof)
                    check(prefs.edit().putBoolean("mf_host_replay", true).commit())
                }.isSuccess
            }
        }
    }
    // When memorized, the restore keeps the active setting afterwards.
    val restoration = if (memorized.element) {
        request.copy(
            preferences = request.preferences.copy(preserverActiveApres = true),
        )
    } else {
        request
    }
    return restaurerCampagneNative(campaign, restoration)
}
