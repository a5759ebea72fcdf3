package cloud.miridex.lume

import android.view.View

/** Fabrique la feuille de réglages : câble toutes ses actions vers l'activité, puis
 *  l'enveloppe dans un cadre superposé ancré à l'activité. */
internal class SettingsPanelFactory(private val activity: MainActivity) : Function0<SettingsPanel> {
    override fun invoke(): SettingsPanel {
        val panel = SettingsPanel(activity)
        // Built hidden; every callback is wired before the panel is framed and anchored.
        panel.visibility = View.GONE
        panel.onFermer = SettingsFermerCallback(activity)
        panel.onProfiles = SettingsProfilesCallback(activity)
        panel.onAdvancedQuality = SettingsAdvancedQualityCallback(activity)
        panel.onRefreshQuality = SettingsRefreshQualityCallback(activity)
        panel.onKeyboard = SettingsKeyboardCallback(activity)
        panel.onGamepad = SettingsGamepadCallback(activity)
        panel.onPointerMode = SettingsPointerModeCallback(activity)
        panel.onSecondaryClick = SettingsSecondaryClickCallback(activity)
        panel.onEcran = SettingsEcranCallback(activity)
        panel.onRefreshDisplays = SettingsRefreshDisplaysCallback(activity)
        // Image fill and display adapting also receive the panel itself, unlike most callbacks.
        panel.onImageFill = SettingsImageFillCallback(activity, panel)
        panel.onQualite = SettingsQualiteCallback(activity)
        panel.onSortieAudio = SettingsSortieAudioCallback(activity)
        panel.onRefreshAudio = SettingsRefreshAudioCallback(activity)
        panel.onAudioHelp = SettingsAudioHelpCallback(activity)
        panel.onUsage = SettingsUsageCallback(activity)
        panel.onAdapterAffichage = SettingsAdapterAffichageCallback(activity, panel)
        panel.onOrientation = SettingsOrientationCallback(activity)
        panel.onResetStreaming = SettingsResetStreamingCallback(activity)
        panel.onMuet = SettingsMuetCallback(activity)
        panel.onHaptique = SettingsHaptiqueCallback(activity)
        // Reconnect takes the panel first; its argument order differs from the others.
        panel.onReconnecter = SettingsReconnecterCallback(panel, activity)
        panel.onLabo = SettingsLaboCallback(activity)

        // Cadre superposé qui porte le panneau, retenu par l'activité puis ancré.
        val frame = SessionOverlayFrame(activity, panel)
        // Stored on the activity before anchoring; the panel, not the frame, is returned.
        activity.settingsFrame = frame
        activity.ancrer(frame)
        return panel
    }
}
