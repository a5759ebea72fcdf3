package cloud.miridex.lume

/** Transmet le préréglage choisi tant que la liste affichée est à jour et qu'aucune demande n'est en cours. */
internal class QualityChoiceSelect(
    private val revision: Long,
    private val panel: SettingsPanel,
    private val preset: QualityPreset,
) : () -> Unit {

    override fun invoke() {
        // The revision captured when the row was built must still match, so taps on an outdated
        // list are ignored.
        if (revision != panel.qualityRevision ||
            panel.qualityPending ||
            !panel.hostActionsAllowed
        ) return
        panel.onQualite?.invoke(preset)
    }
}
