package cloud.miridex.lume

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import kotlinx.coroutines.CompletableDeferred
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink
import org.webrtc.VideoTrack
import org.webrtc.audio.JavaAudioDeviceModule

class WebRtcSession(
  private val context: Context,
  private val onState: (String) -> Unit,
  // Émis à la 1re image reçue.
  private val onFirstVideo: () -> Unit,
  private val audioDiagnosticsEnabled: Boolean = false,
  private val discoveryIceOnlyEnabled: Boolean = false,
  private val onAgentHdrDiagnostic: (AgentHdrDiagnostic) -> Unit = {},
  private val onRemoteTextFocus: (RemoteTextFocusKind) -> Unit = {},
  private val gamepadDevicesForSlot: (Int) -> List<InputDevice> = { emptyList() },
) {
  private val connectionAttempts = NativeConnectionAttempts()

  var encoderPreference: String = "auto"
  var codecPreference: String = "auto"
  var transportPreference: String = "auto"
  var audioJitterPreference: String = "auto"  // tampon de décodage audio WebRTC
  // Before a track exists this only stores the value, since the setter does nothing on a null
  // audioTrack.
  var muet: Boolean = false                   // son du FLUX coupé (piste audio désactivée)
    set(v) { field = v; audioTrack?.setEnabled(!v); DiagLog.add("audio: son ${if (v) "COUPÉ" else "rétabli"}") }
  var lumeAutoEnabled: Boolean = false
  var lumeAutoHostDeviceId: String? = null
  var mfCapacityReplayEnabled: Boolean = false
  var receiverRole: NativeReceiverRole = NativeReceiverRole.CONTROLLER
    private set
  /** True only while this receiver may dispatch real host-input events. */
  val canControl: Boolean
    get() = nativeReceiverCanControl(receiverRole)

  // This leaves muet and lumeAutoHostDeviceId untouched. Those are set on their own.
  internal fun applyStreamPreferences(preferences: AndroidStreamPreferences) {
    encoderPreference = preferences.encoder
    codecPreference = preferences.codec
    transportPreference = preferences.transport
    audioJitterPreference = preferences.audioJitter
    lumeAutoEnabled = preferences.lumeAuto
    mfCapacityReplayEnabled = preferences.mfReplay
  }

  private val controlTransferConnection = NativeControlTransferConnectionGuard()
  private val lumeAutoProofStore = AndroidLumeAutoProofStore(context)

  private var hostIdentityScope: String? = null
  private var latestHostIdentity: NativeHostIdentity? = null

  /**
   * Identity is valid only while it comes from the same host endpoint about to be targeted.
   */
  internal fun hostIdentityFor(target: ConnectionTarget): NativeHostIdentity? =
    latestHostIdentity.takeIf { hostIdentityScope == target.baseUrl() }

  fun prepareReceiverRole(
    role: NativeReceiverRole,
    controlTransferToken: String? = null,
  ) {
    receiverRole = role
    // prepare may return null. The log then reports no pending transfer for the next connection.
    nextControlTransferToken = controlTransferConnection.prepare(controlTransferToken)
    DiagLog.add(
      "multi-recepteur: prochain role=${role.wireValue} " +
        "transfert=${if (nextControlTransferToken == null) "non" else "oui"}",
    )
  }

  fun restoreSpectatorAfterFailedTransfer(): Boolean {
    // When the guard says no restore is needed, this returns false and leaves the role and the
    // pending token unchanged.
    if (!controlTransferConnection.failedShouldRestoreSpectator()) return false
    nextControlTransferToken = null
    receiverRole = NativeReceiverRole.SPECTATOR
    DiagLog.add("multi-recepteur: transfert echoue, retour spectateur")
    return true
  }

  fun estConnectee() = connectionEstablished
  val currentSessionId: String? get() = activeSessionId

  private val eglBase = EglBase.create()
  private var factory: PeerConnectionFactory? = null
  private var audioDeviceModule: JavaAudioDeviceModule? = null
  // The ADM and the focus request share these attributes, so the focus request describes the same
  // game audio that is played.
  private val gameAudioAttributes = AudioAttributes.Builder()
    .setUsage(AudioAttributes.USAGE_GAME)
    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
    .build()
  private var pc: PeerConnection? = null
  private var audioTrack: AudioTrack? = null
  private var videoTrack: VideoTrack? = null
  private var renderer: SurfaceViewRenderer? = null    // cible actuelle (écran) ou null (headless)
  private var firstFrameSignalled = false
  private var inputChannel: DataChannel? = null
  private var inputControlChannel: DataChannel? = null
  @Volatile private var inputControlReady = false
  private val gamepadInputSequence = MonotonicInputSequence()
  private val inputLatencyProbe = NativeInputLatencyProbe()
  @Volatile private var inputDiagnosticsEnabled = false
  @Volatile private var legacyDiscreteInputUsed = false
  @Volatile private var connectionEstablished = false
  private var activeSessionId: String? = null
  private var lastOfferSessionId: String? = null
  private var lastOfferScope: String? = null
  private var nextControlTransferToken: String? = null
  private var unsupportedAudioFormatLogged = false
  private var audioRmsSumSquares = 0.0
  private var audioRmsSamples = 0L
  @Volatile private var audioLastSamplesAtMs = 0L
  private var lastAudioRmsLogAtMs = 0L
  @Volatile private var audioOutputStarted = false
  private val rumblePlayer = RumblePlayer(context, gamepadDevicesForSlot) // HAPTICS
  private val receiveFrameCadenceProbe = AndroidFrameCadenceProbe()
  private val presentationCadenceProbe = AndroidEglPresentationProbe()
  private val audioManager =
    context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
  private val audioFocusRequest =
    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
      .setAudioAttributes(gameAudioAttributes)
      .setOnAudioFocusChangeListener { focus ->
        DiagLog.add("audio: focus changé=$focus")
      }
      .build()
  private val audioRmsLock = Any()
  private var benchChannel: DataChannel? = null

  private var candidatsVus = 0
  @Volatile private var derniereStats: Stats? = null
  private var envoisRefuses = 0L
  private var lastStatsAt = 0L
  private var iceComplete = CompletableDeferred<Unit>()

  // Images arrivées au sink vidéo, comptées même sans renderer (headless).
  var imagesRecues = 0L
    private set

  // Every decoded frame is counted before the renderer check. Headless sessions still report frame
  // totals, cadence and first-frame events.
  private val compteurImages = VideoSink { frame ->
    imagesRecues++
    // Cadence de réception au sink vidéo : résumé périodique quand la sonde en produit un.
    receiveFrameCadenceProbe.record(System.nanoTime())?.let { cadence ->
      DiagLog.add(
        "sink-cadence source=video-sink n=${cadence.count} " +
          "fps=${"%.2f".format(cadence.fps)} " +
          "p50=${"%.2f".format(cadence.p50Ms)}ms " +
          "p95=${"%.2f".format(cadence.p95Ms)}ms " +
          "p99=${"%.2f".format(cadence.p99Ms)}ms " +
          "max=${"%.2f".format(cadence.maxMs)}ms " +
          "late>${"%.1f".format(cadence.lateThresholdMs)}ms=${cadence.lateCount}",
      )
    }
    // Only the first frame reaches this branch, because the count never drops back to one. The
    // flag keeps onFirstVideo from being called a second time even so.
    if (imagesRecues == 1L) {
      DiagLog.add("webrtc: PREMIÈRE IMAGE reçue (${frame.rotatedWidth}×${frame.rotatedHeight})")
      if (!firstFrameSignalled) { firstFrameSignalled = true; onFirstVideo() }
    }
    // `renderer` peut être null (headless) : on COMPTE quand même les images, on ne les rend pas.
    renderer?.onFrame(frame)
  }

  private val bases = HashMap<String, BaseFlux>()
  private val audioBases = HashMap<String, BaseAudio>()

  val eglBaseContext: EglBase.Context
    get() = eglBase.eglBaseContext

  fun isInputChannelOpen(): Boolean = inputChannel?.state() == DataChannel.State.OPEN

  // ---------- Audio ----------

  fun initFactory() {
    // The library must be initialised before any factory or codec object is created, so this comes
    // first.
    PeerConnectionFactory.initialize(
      PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions(),
    )
    val decoderFactory = DefaultVideoDecoderFactory(eglBase.eglBaseContext)
    // The two flags turn on the Intel VP8 encoder and the H.264 High profile in the default
    // encoder factory.
    val encoderFactory = DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true)
    val admBuilder = JavaAudioDeviceModule.builder(context)
      .setAudioAttributes(gameAudioAttributes)
      .setUseStereoOutput(true)
      .setUseLowLatency(true)
      .setEnableVolumeLogger(audioDiagnosticsEnabled)
      .setAudioTrackErrorCallback(object : JavaAudioDeviceModule.AudioTrackErrorCallback {
        override fun onWebRtcAudioTrackInitError(errorMessage: String) {
          DiagLog.add("audio: ADM erreur init: $errorMessage")
        }

        override fun onWebRtcAudioTrackStartError(
          errorCode: JavaAudioDeviceModule.AudioTrackStartErrorCode,
          errorMessage: String,
        ) {
          DiagLog.add("audio: ADM erreur start $errorCode: $errorMessage")
        }

        override fun onWebRtcAudioTrackError(errorMessage: String) {
          DiagLog.add("audio: ADM erreur: $errorMessage")
        }
      })
      .setAudioTrackStateCallback(object : JavaAudioDeviceModule.AudioTrackStateCallback {
        override fun onWebRtcAudioTrackStart() {
          // This is set from the ADM's callback and read from other threads, which is why the
          // field is volatile.
          audioOutputStarted = true
          DiagLog.add("audio: ADM sortie START")
          logAudioEnvironment()
        }

        override fun onWebRtcAudioTrackStop() {
          audioOutputStarted = false
          DiagLog.add("audio: ADM sortie STOP")
        }
      })
    // The playback callback is installed only when diagnostics are on. Otherwise the RMS totals
    // stay at zero.
    if (audioDiagnosticsEnabled) {
      // Accumule l'énergie PCM 16 bits de la sortie pour le calcul RMS.
      admBuilder.setPlaybackSamplesReadyCallback { samples ->
        if (samples.audioFormat != AudioFormat.ENCODING_PCM_16BIT) {
          // A format other than 16-bit PCM is logged only once per session. Its buffers are
          // skipped rather than misread as 16-bit samples.
          if (!unsupportedAudioFormatLogged) {
            unsupportedAudioFormatLogged = true
            DiagLog.add("audio-rms: format PCM non géré=${samples.audioFormat}")
          }
          return@setPlaybackSamplesReadyCallback
        }
        val energy = AudioRms.pcm16LittleEndian(samples.data)
        // The sum and the sample count are updated together under one lock. RMS then always
        // divides a sum by the count it belongs to.
        synchronized(audioRmsLock) {
          audioRmsSumSquares += energy.sumSquares
          audioRmsSamples += energy.sampleCount
          // elapsedRealtime is monotonic and ignores wall-clock changes, so the time since the
          // last samples cannot come out negative.
          audioLastSamplesAtMs = SystemClock.elapsedRealtime()
        }
      }
    }
    // The module is kept in a field as well as handed to the factory, so this class can still
    // reach it after the factory is built.
    val adm = admBuilder.createAudioDeviceModule()
    audioDeviceModule = adm
    factory = PeerConnectionFactory.builder()
      .setAudioDeviceModule(adm)
      .setVideoDecoderFactory(decoderFactory)
      .setVideoEncoderFactory(encoderFactory)
      .createPeerConnectionFactory()
    DiagLog.add("audio: ADM jeu/média stéréo prêt, rms=${if (audioDiagnosticsEnabled) "ACTIF" else "inactif"}")
    Log.i("LumeSession", "factory prête — codecs: ${CodecSupport.describe()}")
  }

  private fun requestAudioFocus() {
    val result = audioManager.requestAudioFocus(audioFocusRequest)
    // Any result other than GRANTED, including a delayed grant, is logged as refused.
    DiagLog.add("audio: focus ${if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) "ACCORDÉ" else "REFUSÉ"}")
    logAudioEnvironment()
  }

  private fun abandonAudioFocus() {
    // runCatching swallows any exception from the release, so the steps after it still run.
    runCatching { audioManager.abandonAudioFocusRequest(audioFocusRequest) }
  }

  private fun logAudioEnvironment() {
    // Game-usage audio plays on the media stream, so the STREAM_MUSIC volume is the one that
    // matters here.
    val volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    val outputs = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
      .joinToString(",") { device: AudioDeviceInfo -> device.type.toString() }
    DiagLog.add("audio: média volume=$volume/$maxVolume mode=${audioManager.mode} sorties=[$outputs]")
  }
}
