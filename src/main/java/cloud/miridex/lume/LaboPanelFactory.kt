/*
 * Builds the Labo side panel: each call creates a new hidden LabPanel, loads its toggles and
 * pipeline choices from the "lume" shared preferences, and wires callbacks that store the new
 * value, forward it to the activity or the current session, and log it to DiagLog. Callbacks read
 * activity.session when they fire, so a change made with no session is only stored and kept on the
 * activity side. Toast texts say that pipeline and jitter choices take effect at the next
 * connection. The panel is passed to activity.ancrer only after every field and callback is set.
 */
package cloud.miridex.lume

import android.content.Context
import android.view.View
import android.widget.Toast

/**
 * Construction et câblage du panneau latéral Labo.
 */
internal class LaboPanelFactory(private val activity: MainActivity) : () -> LabPanel {
    override fun invoke(): LabPanel = LabPanel(activity).apply {
        // The panel starts hidden, and something else must make it visible.
        setVisibility(View.GONE)
        testeur = activity.testeurManette
        val p = activity.getSharedPreferences("lume", Context.MODE_PRIVATE)
        // A debug build always turns audio diagnostics on. In other builds the stored flag
        // decides, so a release build with no saved "audio_rms_diag" value starts with the option
        // off.
        audioDiagnosticsEnabled = activity.estBuildDebug() || p.getBoolean("audio_rms_diag", false)
        onAudioDiagnostics = { on ->
            activity.onAudioDiagnostics(on)
            p.edit().putBoolean("audio_rms_diag", on).apply()
            DiagLog.add("audio.rms läbo: log gates USB/RTP 1 Hz = $on")
        }
        sessionRefreshEnabled = p.getBoolean("session_refresh", false)
        // The activity is told first, then the value is saved with an asynchronous apply. The
        // session call is skipped when no session exists.
        onSessionRefresh = { on ->
            activity.onSessionRefresh(on)
            p.edit().putBoolean("session_refresh", on).apply()
            activity.session?.debugBringSessionToFront(on)
            DiagLog.add("session-refresh: POST bring-to-front = $on")
        }
        discoveryIceOnlyEnabled = p.getBoolean("discovery_ice_only", false)
        onDiscoveryIceOnly = { on ->
            activity.onDiscoveryIceOnly(on)
            p.edit().putBoolean("discovery_ice_only", on).apply()
            activity.session?.setDiscoveryIceOnly(on)
            DiagLog.add("discovery-ice-only: $on (proposal webrtcIce)")
        }
        // lumeAuto is part of the AndroidStreamPreferences record and is not stored under its own
        // key.
        lumeAutoEnabled = AndroidStreamPreferences.load(p).lumeAuto
        onLumeAutoChange = { on ->
            AndroidStreamPreferences.save(p, AndroidStreamPreferences.load(p).copy(lumeAuto = on))
            DiagLog.add("lume-auto: ${if (on) "activé" else "désactivé"}")
            activity.sessionActionPanel.showLumeAutoChoice(on)
        }
        // Clearing removes mfReplay from any active compatibility request. It empties both proof
        // stores, the default one and the one keyed "mf_host_capacities_v1". It also turns host
        // replay off in preferences and on the current session.
        onLumeAutoClear = {
            activity.activeCompatibilityRequest =
                activity.activeCompatibilityRequest?.let { it.copy(streaming = it.streaming.copy(mfReplay = false)) }
            AndroidLumeAutoProofStore(activity).clear()
            AndroidLumeAutoProofStore(p, "mf_host_capacities_v1").clear()
            p.edit().putBoolean("mf_host_replay", false).apply()
            activity.session?.mfCapacityReplayEnabled = false
            DiagLog.add("lume-auto: preuves locales effacees")
            Toast.makeText(activity, "Profils Lume Auto effaces.", Toast.LENGTH_SHORT).show()
        }
        penInputEnabled = p.getBoolean("pen_input", false)
        onPenInputChange = { on ->
            p.edit().putBoolean("pen_input", on).apply()
            activity.desktopTouch.penInputEnabled = on
            if (!on) {
                // Turning the pen gate off also cancels any input in progress on desktopTouch, so
                // nothing started under the old setting stays active.
                activity.desktopTouch.cancelAllInput()
            }
            DiagLog.add(
                "pen-input: gate Android=$on (Helio exige LUME_PEN_INPUT=1)",
            )
            Toast.makeText(
                activity,
                if (on) {
                    "Stylet actif côté Android. Helio doit avoir LUME_PEN_INPUT=1."
                } else {
                    "Stylet natif désactivé."
                },
                Toast.LENGTH_LONG,
            ).show()
        }
        // This second load reads the same preferences again, to seed the pipeline and jitter
        // selectors.
        val app = AndroidStreamPreferences.load(p)
        encoderPreference = app.encoder
        codecPreference = app.codec
        transportPreference = app.transport
        audioJitterPreference = app.audioJitter
        onResetStreaming = { activity.proposerRetourDiffusionAuto() }
        onAudioJitterChange = { pref ->
            activity.activeCompatibilityRequest = null
            p.edit().putString("lab_audio_jitter", pref).apply()
            activity.session?.audioJitterPreference = pref
            DiagLog.add("audio-jitter: préférence Labo=$pref (prochaine connexion)")
            Toast.makeText(activity, "Appliqué à la prochaine connexion, jusqu'au retour sur Auto.", Toast.LENGTH_SHORT).show()
        }
        onPipelineChange = { enc, codec, transport ->
            activity.activeCompatibilityRequest = null
            p.edit().putString("lab_encoder", enc).putString("lab_codec", codec)
                .putString("lab_transport", transport).apply()
            activity.session?.encoderPreference = enc
            activity.session?.codecPreference = codec
            activity.session?.transportPreference = transport
            DiagLog.add(
                "labo pipeline: encoder=$enc codec=$codec transport=$transport",
            )
            Toast.makeText(
                activity,
                "Appliqué à la prochaine connexion.",
                Toast.LENGTH_SHORT,
            ).show()
        }
        // The remaining callbacks pass their calls to MainActivity unchanged.
        onFermer = {
            activity.onFermer()
        }
        onTester = {
            activity.onTester(it)
        }
        onSequenceFps = {
            activity.onSequenceFps()
        }
        onLatencyCampaignStart = {
            activity.onLatencyCampaignStart()
        }
        onMatteo7Start = {
            activity.onMatteo7Start()
        }
        onCampaignReports = {
            activity.onCampaignReports()
        }
        onLatencyCampaignStop = {
            activity.onLatencyCampaignStop()
        }
        onLatencyEvidenceSubmit = { evidence ->
            activity.onLatencyEvidenceSubmit(evidence)
        }
        onEnvoyer = { msg ->
            activity.onEnvoyer(msg)
        }
        activity.ancrer(this)
    }
}
