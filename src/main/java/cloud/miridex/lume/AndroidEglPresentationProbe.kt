/*
 * Hooks a render listener onto the EglRenderer held privately by a SurfaceViewRenderer and passes
 * each timestamp it reports to a cadence probe, which returns a summary for each full window. A
 * lock-guarded generation counter makes callbacks from a replaced or detached listener drop their
 * frames. detach and a failed attach both clear the probe.
 */
package cloud.miridex.lume

import org.webrtc.EglRenderer
import org.webrtc.SurfaceViewRenderer

/**
 * Reported while a listener is attached, and also the reason string of a successful attach.
 */
const val ANDROID_PRESENTATION_SOURCE_EGL_SWAP: String = "egl-swap"

const val ANDROID_PRESENTATION_SOURCE_UNAVAILABLE: String = "unavailable"

/**
 * Sonde optionnelle mesurant la cadence de rendu de WebRTC via le
 * `RenderListener` de l'`EglRenderer`.
 */
class AndroidEglPresentationProbe(
    private val cadenceProbe: AndroidFrameCadenceProbe = AndroidFrameCadenceProbe(windowSize = 120),
) {
    /**
     * Guards attachment and generation, which the caller's thread and the render callback both
     * read.
     */
    private val lock: Any = Any()

    private data class Attachment(
        val renderer: EglRenderer,
        val listener: EglRenderer.RenderListener,
        val generation: Long,
    )

    private var attachment: Attachment? = null
    /**
     * Bumped by every attach, detach and failed attach, so a listener records only while the
     * stored attachment still carries its own value.
     */
    private var generation: Long = 0L

    /**
     * Lit par réflexion le champ privé `SurfaceViewRenderer.eglRenderer` et y
     * branche un `RenderListener`.
     */
    fun attach(
        view: SurfaceViewRenderer,
        onWindow: (AndroidFrameCadenceSummary) -> Unit,
    ): AndroidPresentationAttachResult {
        // Removes any earlier listener and resets the probe, so each attachment starts with an
        // empty window.
        detach()

        val renderer: EglRenderer = try {
            val field = SurfaceViewRenderer::class.java.getDeclaredField("eglRenderer")
            field.isAccessible = true
            // A null field, or one of another type, yields the "renderer-type" failure instead of
            // an exception.
            field.get(view) as? EglRenderer
                ?: return AndroidPresentationAttachResult(false, "renderer-type")
        } catch (throwable: Throwable) {
            // Any reflection error, such as a missing field, becomes a failed result named after
            // the exception class.
            return AndroidPresentationAttachResult(
                false,
                "reflection-${throwable.javaClass.simpleName}",
            )
        }

        val currentGeneration = synchronized(lock) {
            generation += 1L
            generation
        }
        val listener = EglRenderer.RenderListener { timestampNs ->
            val active = synchronized(lock) {
                // A callback racing with detach or a newer attach sees the bumped generation and
                // drops its frame.
                attachment?.generation == currentGeneration
            }
            if (active) {
                cadenceProbe.record(timestampNs)?.let(onWindow)
            }
        }
        val nextAttachment = Attachment(renderer, listener, currentGeneration)
        // Stored before addRenderListener, so the first callback already finds its generation
        // active.
        synchronized(lock) {
            attachment = nextAttachment
        }

        return try {
            renderer.addRenderListener(listener)
            AndroidPresentationAttachResult(true, ANDROID_PRESENTATION_SOURCE_EGL_SWAP)
        } catch (throwable: Throwable) {
            synchronized(lock) {
                // Rolls back only if no other attach has replaced this attachment meanwhile.
                if (attachment === nextAttachment) {
                    attachment = null
                    generation += 1L
                }
            }
            // Removal is still attempted, and its own failure is ignored.
            runCatching { renderer.removeRenderListener(listener) }
            cadenceProbe.reset()
            AndroidPresentationAttachResult(false, "listener-${throwable.javaClass.simpleName}")
        }
    }

    /**
     * Clears the measured cadence but keeps the listener attached.
     */
    fun resetSession() {
        cadenceProbe.reset()
    }

    fun snapshot(nowNs: Long): AndroidPresentationCadenceSnapshot {
        val active = synchronized(lock) { attachment != null }
        val cadence = cadenceProbe.snapshot(nowNs)
        return AndroidPresentationCadenceSnapshot(
            if (active) ANDROID_PRESENTATION_SOURCE_EGL_SWAP else ANDROID_PRESENTATION_SOURCE_UNAVAILABLE,
            active,
            cadence.eventCount,
            cadence.ageMs,
            cadence.summary,
        )
    }

    fun detach() {
        val old = synchronized(lock) {
            val previous = attachment
            attachment = null
            generation += 1L
            previous
        }
        // Runs outside the lock, and a removal failure is ignored because the generation bump
        // already silences the old listener.
        old?.let { runCatching { it.renderer.removeRenderListener(it.listener) } }
        cadenceProbe.reset()
    }
}
