package cloud.miridex.lume

import android.util.Log
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/** Session WebRTC avec l'agent : la track video recue alimente le [VideoSink] fourni par l'appelant. */
class WebRtcSession(

    private val onState: (String) -> Unit,
    private val onAgentHdrDiagnostic: (AgentHdrDiagnostic) -> Unit,
    private val onRemoteTextFocus: (RemoteTextFocusKind) -> Unit,
    private val controlTransferConnection: NativeControlTransferConnectionGuard,
    private val inputLatencyProbe: NativeInputLatencyProbe,
    private val rumblePlayer: RumblePlayer,
    private val compteurImages: VideoSink,  // compteur d'images, en plus du rendu
) {
    private var videoTrack: VideoTrack? = null
    private var audioTrack: AudioTrack? = null
    private var inputChannel: DataChannel? = null
    private var inputControlChannel: DataChannel? = null
    /**
     * These flags are written from WebRTC callback threads and read from other threads, so they
     * are volatile.
     */
    @Volatile private var inputControlReady = false
    @Volatile private var legacyDiscreteInputUsed = false
    @Volatile private var inputDiagnosticsEnabled = false
    private var candidatsVus = 0
    @Volatile private var connectionEstablished = false

    private data class BaseFlux(
        var bytes: Long = 0L,
        var frames: Long = 0L,
        var horodatageUs: Double = 0.0,
        var decodeTotal: Double = 0.0,
        var jbDelay: Double = 0.0,
        var jbEmitted: Double = 0.0,
        var freezes: Double = 0.0,
        var freezeCount: Long = 0L,
        var nack: Long = 0L,
        var pli: Long = 0L,
        var jbCible: Double = 0.0,
        var drop: Long = 0L,
        var loss: Long = 0L,
        var observation: VideoMetricObservation? = null,
    )

    private inner class InputChannelObserver : DataChannel.Observer {
        override fun onStateChange() {
            Log.i("LumeSession", "DataChannel input: ${inputChannel?.state()}")
        }

        override fun onMessage(buffer: DataChannel.Buffer?) {
            // Only text frames are parsed as JSON; binary frames are dropped silently.
            if (buffer == null || buffer.binary) return
            runCatching {
                // Reads from a duplicate so the shared buffer's position is left untouched; the
                // copy covers exactly its remaining bytes.
                val data = buffer.data.duplicate()
                val bytes = ByteArray(data.remaining())
                data.get(bytes)
                val json = JSONObject(String(bytes, Charsets.UTF_8))
                // Order matters: a message that parses as a text-focus message is never tried as
                // rumble or by its "t" type.
                val focus = RemoteTextFocusMessage.fromJson(json)
                if (focus != null) {
                    onRemoteTextFocus(focus.kind)
                } else {
                    val rumble = RumbleCommand.fromJson(json)
                    if (rumble != null) {
                        rumblePlayer.play(rumble)
                    } else if (json.optString("t") == "input_ack") {
                        // Acks are ignored unless diagnostics are on, and a missing seq or
                        // hostDispatchUs reaches the probe as -1.
                        if (inputDiagnosticsEnabled) {
                            inputLatencyProbe.recordAck(
                                json.optLong("seq", -1L),
                                json.optLong("hostDispatchUs", -1L),
                            )
                        }
                    } else if (json.optString("t") == "agent_info") {
                        json.optJSONObject("hdr")?.let { hdr ->
                            val diagnostic = AgentHdrDiagnostic.fromJson(hdr)
                            DiagLog.add("agent HDR P0: ${diagnostic.summary()}")
                            onAgentHdrDiagnostic(diagnostic)
                        }
                    }
                }
            }.onFailure { Log.d("LumeSession", "message DataChannel non reconnu", it) }
        }

        override fun onBufferedAmountChange(previousAmount: Long) {}
    }

    private inner class InputControlChannelObserver : DataChannel.Observer {
        override fun onStateChange() {
            val state = inputControlChannel?.state()
            // Every state other than OPEN clears the ready flag. Reopening does not set it again;
            // only a new input_control_ready message does.
            if (state != DataChannel.State.OPEN) {
                inputControlReady = false
            }
            Log.i("LumeSession", "DataChannel input-control: $state")
        }

        override fun onMessage(buffer: DataChannel.Buffer?) {
            if (buffer == null || buffer.binary) return
            runCatching {
                val data = buffer.data.duplicate()
                val bytes = ByteArray(data.remaining())
                data.get(bytes)
                val json = JSONObject(String(bytes, Charsets.UTF_8))
                val focus = RemoteTextFocusMessage.fromJson(json)
                if (focus != null) {
                    onRemoteTextFocus(focus.kind)
                } else {
                    val type = json.optString("t")
                    if (type == "input_control_ready") {
                        // Only version 1 sets the flag. Any other or missing version leaves the
                        // flag unchanged.
                        if (json.optInt("v") == 1) {
                            inputControlReady = true
                            // The log text depends on whether discrete input already went through
                            // the input channel earlier in the session.
                            DiagLog.add(
                                if (legacyDiscreteInputUsed) {
                                    "input-control: Helio compatible, session conservee sur le canal historique"
                                } else {
                                    "input-control: commandes discretes ordonnees et fiables"
                                }
                            )
                        }
                    } else if (type == "input_ack" && inputDiagnosticsEnabled) {
                        inputLatencyProbe.recordAck(
                            json.optLong("seq", -1L),
                            json.optLong("hostDispatchUs", -1L),
                        )
                    }
                }
            }.onFailure { Log.d("LumeSession", "message DataChannel input-control non reconnu", it) }
        }

        override fun onBufferedAmountChange(previousAmount: Long) {}
    }

    private inner class PcObserver(
        private val verrouIce: CompletableDeferred<Unit>,
    ) : PeerConnection.Observer {
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
            Log.i("LumeSession", "ICE gathering: $state")
            if (state == PeerConnection.IceGatheringState.COMPLETE) {
                // Completing an already completed deferred has no effect, so a repeated COMPLETE
                // is harmless.
                verrouIce.complete(Unit)
            }
        }

        override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
            Log.i("LumeSession", "connexion: $state")
            when (state) {
                PeerConnection.PeerConnectionState.CONNECTED -> {
                    connectionEstablished = true
                    // The control transfer guard is told before the state callback runs.
                    controlTransferConnection.connected()
                    onState("connecté")
                }
                PeerConnection.PeerConnectionState.FAILED -> {
                    connectionEstablished = false
                    onState("échec de connexion")
                }
                PeerConnection.PeerConnectionState.DISCONNECTED -> {
                    connectionEstablished = false
                    onState("interrompu")
                }
                // CLOSED clears the flag without calling onState, so no status text is shown for a
                // deliberate close.
                PeerConnection.PeerConnectionState.CLOSED -> connectionEstablished = false
                else -> {}
            }
        }

        override fun onTrack(transceiver: RtpTransceiver?) {
            when (val track = transceiver?.receiver?.track()) {
                is VideoTrack -> {
                    videoTrack = track
                    // The frame counter is attached as soon as the track is announced, before any
                    // frame arrives, so it sees the first frame.
                    track.addSink(compteurImages)
                    Log.i("LumeSession", "track VIDÉO annoncée (pas encore d'image)")
                }
                is AudioTrack -> {
                    audioTrack = track
                    // The track starts in the mute state current at arrival. Later changes have to
                    // be applied to the stored track.
                    track.setEnabled(!muet)
                    DiagLog.add("audio: track reçue enabled=${track.enabled()} muet=$muet")
                    Log.i("LumeSession", "track AUDIO reçue")
                }
            }
        }

        override fun onIceCandidate(candidate: IceCandidate?) {
            if (candidate == null) return
            candidatsVus += 1
            // Type du candidat (host, srflx, relay...) lu apres " typ " dans la ligne SDP
            val type = candidate.sdp.substringAfter(" typ ", "?").substringBefore(" ")
            // The counter keeps growing but only the first 8 candidates are logged, which keeps
            // the diagnostic log short.
            if (candidatsVus <= 8) {
                DiagLog.add("webrtc: candidat #$candidatsVus type=$type")
            }
        }

        override fun onAddStream(stream: MediaStream?) {}

        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}

        override fun onDataChannel(channel: DataChannel?) {}

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}

        override fun onIceConnectionReceivingChange(receiving: Boolean) {}

        override fun onRemoveStream(stream: MediaStream?) {}

        override fun onRenegotiationNeeded() {}

        override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
    }

    data class Stats(
        val fps: Int,
        val kbps: Int,
        val width: Int,
        val height: Int,
        val decodeMs: Double,
        val jitterMs: Double,
        val jitterCibleMs: Double,
        val jitterReseauMs: Double,
        val gelMs: Int,
        val gels: Long,
        val nacks: Long,
        val plis: Long,
        val rttMs: Double,
        val framesDropped: Long,
        val packetsLost: Long,
        val videoStreams: Int,
        val codec: String,
        val decoder: String,
        val path: String,
        val audioPackets: Long,
        val audioPacketsDelta: Long,
        val audioLostDelta: Long,
        val audioJitterMs: Double,
        val audioJitterBufferMs: Double,
        val audioJitterTargetMs: Double,
        val audioJitterMinimumMs: Double,
        val audioConcealedDelta: Long,
        val audioConcealmentEventsDelta: Long,
        val audioInsertedDelta: Long,
        val audioRemovedDelta: Long,
        val audioAudible: Boolean,
        val audioMeasured: Boolean,
        val audioRmsDbfs: Double,
        val audioOutputStarted: Boolean,
        val cadenceP50Ms: Double,
        val cadenceP95Ms: Double,
        val cadenceP99Ms: Double,
        val cadenceMaxMs: Double,
        val cadenceLate: Int,
        val presentationSource: String,
        val presentationAttached: Boolean,
        val presentationObserved: Boolean,
    )
}
