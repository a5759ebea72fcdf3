/*
 * Builds the settings sheet hidden and gives each of its actions a callback object that holds the
 * activity, with three of them also holding the panel itself. It then wraps the panel in a
 * SessionOverlayFrame, which the activity stores and anchors. Only the panel is returned, so
 * callers reach the frame through activity.settingsFrame.
 */
package cloud.miridex.lume

import android.view.View

/** Fabrique la feuille de réglages : câble toutes ses actions vers l'activité, puis
 *  l'enveloppe dans un cadre superposé ancré à l'activité. */
internal class SettingsPanelFactory(private val activity: MainActivity) : Function0<SettingsPanel> {
    override fun invoke(): SettingsPanel {
        val panel = SettingsPanel(activity)
        // GONE keeps the sheet out of layout until it is shown.
        panel.visibility = View.GONE
        panel.onFermer = FermerReglages(activity)
        panel.onProfiles = OuvrirProfils(activity)
        panel.onAdvancedQuality = OuvrirQualiteAvancee(activity)
        panel.onRefreshQuality = ActualiserEtatQualite(activity)
        panel.onKeyboard = OuvrirClavierDistant(activity)
        panel.onGamepad = SettingsGamepadCallback(activity)
        panel.onPointerMode = SettingsPointerModeCallback(activity)
        panel.onSecondaryClick = SettingsSecondaryClickCallback(activity)
        panel.onEcran = SettingsEcranCallback(activity)
        panel.onRefreshDisplays = OuvrirAffichage(activity)
        // This callback, EcranVirtuel and RelancerEcran also get the panel, so they can act on the
        // sheet they belong to.
        panel.onImageFill = ImageFillChange(activity, panel)
        panel.onQualite = QualityChoice(activity)
        panel.onSortieAudio = SourceAudioChoice(activity)
        panel.onRefreshAudio = ActualiserAudio(activity)
        panel.onAudioHelp = AideAudio(activity)
        panel.onUsage = UsageChoice(activity)
        panel.onAdapterAffichage = EcranVirtuel(activity, panel)
        panel.onOrientation = OrientationChoice(activity)
        panel.onResetStreaming = RetourDiffusionAuto(activity)
        panel.onMuet = MuetChange(activity)
        panel.onHaptique = HaptiqueChange(activity)
        panel.onReconnecter = RelancerEcran(panel, activity)
        panel.onLabo = OuvrirLabo(activity)

        // Cadre superposé qui porte le panneau, retenu par l'activité puis ancré.
        val frame = SessionOverlayFrame(activity, panel)
        // The frame is stored on the activity before anchoring, and the returned panel gives no
        // other way to reach it.
        activity.settingsFrame = frame
        activity.ancrer(frame)
        return panel
    }
}
