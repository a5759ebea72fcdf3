package cloud.miridex.lume

import android.content.Context
import java.nio.ByteBuffer
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

class WebRtcSession(
    private val context: Context,
    private val onRemoteTextFocus: (RemoteTextFocusKind) -> Unit,
) {
    private val eglBase = EglBase.create()

    private var factory: PeerConnectionFactory? = null
    private var audioDeviceModule: JavaAudioDeviceModule? = null
    private var pc: PeerConnection? = null
    private var inputChannel: DataChannel? = null
    private var inputControlChannel: DataChannel? = null
    @Volatile private var inputControlReady = false
    @Volatile private var legacyDiscreteInputUsed = false
    private var videoTrack: VideoTrack? = null
    private var audioTrack: AudioTrack? = null
    private val inputLatencyProbe = NativeInputLatencyProbe()
    private val gamepadInputSequence = MonotonicInputSequence()
    @Volatile private var inputDiagnosticsEnabled = false

    // Canal de test réseau (bench), ouvert à la demande.
    private var benchChannel: DataChannel? = null

    // Compteur d'images vidéo reçues.
    private var imagesRecues = 0L
    private val compteurImages = VideoSink { imagesRecues++ }

    private val rumblePlayer = RumblePlayer(context)

    private val audioRmsLock = Any()
    private var audioRmsSumSquares = 0.0
    private var audioRmsSamples = 0L
    private val connectionAttempts = NativeConnectionAttempts()
    @Volatile private var connectionEstablished = false
    @Volatile private var activeSessionId: String? = null
    @Volatile private var audioOutputStarted = false
    @Volatile private var audioLastSamplesAtMs = 0L
    var envoisRefuses = 0L
        private set

    /**
     * Envoie un message d'entrée à l'hôte. Les messages qui exigent un contrôle fiable passent
     * par le canal de contrôle s'il est prêt ; sinon on bascule durablement sur le canal d'entrée.
     */
    fun sendInput(json: String): Boolean {
        if (!canControl) return false
        val requiresReliableControl = AndroidInputDeliveryPolicy.requiresReliableControl(json)
        // A message that needs reliable control may use the control channel only when that channel
        // is ready and open, and only if no such message has yet gone out on the input channel.
        val useControlChannel = requiresReliableControl && inputControlReady && !legacyDiscreteInputUsed &&
            inputControlChannel?.state() == DataChannel.State.OPEN
        // Once the input channel has been used as a fallback, the flag stays set until close(), so
        // later control messages keep to that same channel.
        if (requiresReliableControl && !useControlChannel) {
            legacyDiscreteInputUsed = true
        }
        val dc = (if (useControlChannel) inputControlChannel else inputChannel) ?: return false
        if (dc.state() != DataChannel.State.OPEN) return false
        var payload = json
        var diagSeq: Long? = null
        if (inputDiagnosticsEnabled) {
            val seq = inputLatencyProbe.beginSample()
            if (seq != null) {
                // Marque le message avec le numéro d'échantillon pour mesurer la latence.
                val tagged = runCatching { JSONObject(json).put("_lumeDiagSeq", seq).toString() }
                // If the payload is not a JSON object, the sample is cancelled so the probe holds
                // no unsent sample, and the untagged text is sent instead.
                if (tagged.isSuccess) diagSeq = seq else inputLatencyProbe.cancel(seq)
                payload = tagged.getOrDefault(json)
            }
        }
        // The false flag sends the bytes as a text message, not a binary one.
        val sent = dc.send(DataChannel.Buffer(ByteBuffer.wrap(payload.toByteArray(Charsets.UTF_8)), false))
        if (!sent) {
            // A refused message is never measured, so its latency sample is dropped.
            diagSeq?.let { inputLatencyProbe.cancel(it) }
            envoisRefuses++
            if (envoisRefuses == 1L || envoisRefuses % 50 == 0L) {
                DiagLog.add("input: envoi REFUSÉ par le canal (file pleine) — total=$envoisRefuses")
            }
        }
        return sent
    }

    internal fun beginInputDiagnosticsBlock() {
        // The block starts before sampling is enabled, so no sample can begin outside a block.
        inputLatencyProbe.startBlock()
        inputDiagnosticsEnabled = true
    }

    internal fun endInputDiagnosticsBlock(): NativeInputLatencySummary {
        // Sampling stops before the summary is built, so no new sample lands in a block that is
        // already finished.
        inputDiagnosticsEnabled = false
        return inputLatencyProbe.finishBlock()
    }

    /** Envoie l'état du gamepad à l'hôte (si le canal est ouvert). */
    fun sendGamepad(snapshot: GamepadSnapshot): Boolean = sendInput(snapshot.toJson(gamepadInputSequence.next()))

    /** Ouvre un canal "bench" pour le test réseau. */
    fun ouvrirBench() {
        if (!canControl) {
            DiagLog.add("bench: refus local — session spectateur")
            return
        }
        // Calling this again while a bench channel exists does nothing.
        if (benchChannel != null) return
        benchChannel = pc?.createDataChannel("bench", DataChannel.Init())
        DiagLog.add("bench: canal de test ouvert")
    }

    fun benchPret(): Boolean = benchChannel?.state() == DataChannel.State.OPEN

    /** Envoie une commande texte sur le canal bench. true si la file l'a acceptée. */
    fun envoyerBench(cmd: String): Boolean {
        val dc = benchChannel ?: return false
        if (dc.state() != DataChannel.State.OPEN) return false
        val ok = dc.send(DataChannel.Buffer(ByteBuffer.wrap(cmd.toByteArray(Charsets.UTF_8)), false))
        DiagLog.add("bench: -> $cmd (${if (ok) "OK" else "REFUSÉ"})")
        return ok
    }

    fun fermerBench() {
        runCatching { benchChannel?.close() }
        // The reference is cleared even if close() throws.
        benchChannel = null
    }

    /** Ferme tout (PeerConnection + canal + piste) mais conserve la factory. */
    fun close() {
        connectionAttempts.invalidate()
        connectionEstablished = false
        activeSessionId = null
        abandonAudioFocus()
        rumblePlayer.stop()
        // The observer is unregistered before close(), so the closing state changes are not
        // reported back through it.
        runCatching { inputChannel?.unregisterObserver() }
        runCatching { inputChannel?.close() }
        runCatching { inputControlChannel?.unregisterObserver() }
        runCatching { inputControlChannel?.close() }
        runCatching { benchChannel?.close() }
        benchChannel = null
        // The frame counter is detached before the peer connection is disposed, and the count
        // restarts at zero for the next session.
        runCatching { videoTrack?.removeSink(compteurImages) }
        imagesRecues = 0
        runCatching { pc?.close() }
        // dispose() runs after close() and is wrapped separately, so a failing close() still lets
        // the connection be disposed.
        runCatching { pc?.dispose() }
        inputChannel = null
        inputControlChannel = null
        inputControlReady = false
        legacyDiscreteInputUsed = false
        // With the channels gone, remote text focus is reported as unknown.
        onRemoteTextFocus(RemoteTextFocusKind.UNKNOWN)
        pc = null
        videoTrack = null
        audioTrack = null
        audioOutputStarted = false
        // The RMS totals are shared under audioRmsLock, so they are reset under the same lock.
        synchronized(audioRmsLock) {
            audioRmsSumSquares = 0.0
            audioRmsSamples = 0L
            audioLastSamplesAtMs = 0L
        }
    }

    /** Libère aussi la factory. */
    fun release() {
        detachRenderer()
        close()
        runCatching { factory?.dispose() }
        runCatching { audioDeviceModule?.release() }
        // eglBase is a val that is created once, so after release() this instance cannot render
        // again.
        runCatching { eglBase.release() }
        factory = null
        audioDeviceModule = null
    }

    /**
     * pc must be set, because with a null pc the deferred is never completed and await() does not
     * return.
     */
    private suspend fun createOffer(): SessionDescription {
        val deferred = CompletableDeferred<SessionDescription>()
        pc?.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription) {
                deferred.complete(sdp)
            }

            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String) {
                deferred.completeExceptionally(IllegalStateException("createOffer: $error"))
            }

            override fun onSetFailure(error: String) {}
        }, MediaConstraints())
        return deferred.await()
    }

    private suspend fun setLocalDescription(sdp: SessionDescription) {
        val deferred = CompletableDeferred<Unit>()
        pc?.setLocalDescription(object : SdpObserver {
            override fun onCreateSuccess(p: SessionDescription) {}
            override fun onSetSuccess() {
                deferred.complete(Unit)
            }

            override fun onCreateFailure(error: String) {}
            override fun onSetFailure(error: String) {
                deferred.completeExceptionally(IllegalStateException("setLocal: $error"))
            }
        }, sdp)
        deferred.await()
    }

    private suspend fun setRemoteDescription(sdp: SessionDescription) {
        val deferred = CompletableDeferred<Unit>()
        pc?.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(p: SessionDescription) {}
            override fun onSetSuccess() {
                deferred.complete(Unit)
            }

            override fun onCreateFailure(error: String) {}
            override fun onSetFailure(error: String) {
                deferred.completeExceptionally(IllegalStateException("setRemote: $error"))
            }
        }, sdp)
        deferred.await()
    }

    /**
     * Returns the change per 1000 units of time, for example (1.5 − 0.5) × 1000 / 2 = 500. It
     * returns 0 when the interval is not positive or the counter went down.
     */
    private fun averageDelta(seconds: Double, current: Double, previous: Double): Double =
        if (seconds > 0.0 && current >= previous) (current - previous) * 1000.0 / seconds else 0.0

    private data class BaseAudio(
        var packets: Long = 0,
        var lost: Long = 0,
        var emitted: Double = 0.0,
        var delay: Double = 0.0,
        var targetDelay: Double = 0.0,
        var minimumDelay: Double = 0.0,
        var concealed: Long = 0,
        var concealmentEvents: Long = 0,
        var inserted: Long = 0,
        var removed: Long = 0,
    )

}
