/*
 * Runs the timed monitoring phase of a Mattéo 7 test: it reconnects the session with TURN servers
 * and audio disabled, waits for live frames, then loops about once per second, feeding stream
 * stats and polled host status into the NativeMatteo7Run until its duration elapses or a failure
 * is recorded. Progress is written to the Ref parameters so the caller can hand it to the end and
 * restore steps; completed becomes true only when the full duration passed with no failure.
 */
package cloud.miridex.lume

import android.os.SystemClock
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

internal suspend fun MainActivity.lancerTestMatteo7Campaign(
    campaign: OwnedLabCampaign,
    session: WebRtcSession,
    request: MainActivity.CampaignSessionSnapshot,
    connectedAt: Ref.ObjectRef<Long?>,
    monitoredMs: Ref.LongRef,
    measurements: NativeMatteo7Run,
    completed: Ref.BooleanRef,
) {
    var execution = campaign
    mettreAJourCampagneUi("Test Mattéo 7 · préparation MF…")
    val servers = cloud.turnServers()
    execution.checkpoint()
    // The current connection is closed first so connect starts a new one with these options.
    session.close()
    val connectedSession = session.connect(
        target ?: request.target,
        signaling,
        request.profile,
        monitor = request.monitor,
        extraIceServers = servers,
        matteo7 = true,
        audioDisabled = true,
    )
    execution.checkpoint()
    sessionId = connectedSession

    // Wait up to 45 s for a connected session delivering frames.
    val firstFrameWaitStart = SystemClock.elapsedRealtime()
    // Both conditions must hold; missing stats count as zero fps, so a connected session with no
    // frames keeps waiting.
    while (!session.estConnectee() || (session.derniereStats()?.fps ?: 0) <= 0) {
        execution.checkpoint()
        if (SystemClock.elapsedRealtime() - firstFrameWaitStart >= 45_000L) {
            error("Aucune première image après 45 s")
        }
        delay(250)
    }
    // The clock starts only after the first frame, so the setup wait is excluded from monitored
    // time.
    connectedAt.element = SystemClock.elapsedRealtime()
    var nextStatusPoll = 0L
    while (true) {
        execution.checkpoint()
        monitoredMs.element = SystemClock.elapsedRealtime() - connectedAt.element!!
        if (monitoredMs.element >= NativeMatteo7Run.DURATION_MS) {
            completed.element = measurements.failure == null &&
                    monitoredMs.element >= NativeMatteo7Run.DURATION_MS
            return
        }
        if (!session.estConnectee()) {
            error("Connexion interrompue")
        }
        // Host status is polled at most every 5 s.
        if (monitoredMs.element >= nextStatusPoll) {
            val hostStatus = signaling.fetchMatteoStatus(target ?: request.target)
            execution.checkpoint()
            measurements.host(
                hostStatus,
                SystemClock.elapsedRealtime() - connectedAt.element!!,
            )
            // The next poll is scheduled from after the fetch returns, so a slow fetch pushes it
            // later.
            nextStatusPoll = (SystemClock.elapsedRealtime() - connectedAt.element!!) + 5_000L
        }
        // Recomputed because the host fetch may have taken noticeable time.
        monitoredMs.element = SystemClock.elapsedRealtime() - connectedAt.element!!
        session.derniereStats()?.let { measurements.sample(it, monitoredMs.element) }
        if (measurements.failure != null) {
            break
        }
        // Example: 125,000 ms remaining shows as 02:05.
        val remaining = (NativeMatteo7Run.DURATION_MS - monitoredMs.element).coerceAtLeast(0L)
        mettreAJourCampagneUi(
            "Test Mattéo 7 · %02d:%02d · audio OFF".format(
                remaining / 60_000,
                (remaining / 1_000) % 60,
            ),
        )
        latencyCampaignHud.instruction(
            execution.id,
            NativeMatteo7Run.instruction(monitoredMs.element),
        )
        delay(1_000)
    }
    // Reached only through the failure break, so this always yields false.
    completed.element = measurements.failure == null &&
            monitoredMs.element >= NativeMatteo7Run.DURATION_MS
}
