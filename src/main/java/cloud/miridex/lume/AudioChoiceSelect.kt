/*
 * Forwards the chosen audio output id to the panel callback, unless the list revision is stale or
 * any blocking panel state holds.
 */
package cloud.miridex.lume

internal class AudioChoiceSelect(
    private val revision: Long,
    private val panel: SettingsPanel,
    private val selectable: Boolean,
    private val id: String,
) : () -> Unit {

    override fun invoke() {
        if (revision != panel.audioRevision ||
            panel.audioPending ||
            !panel.hostActionsAllowed ||
            panel.audioSnapshotMessage != null ||
            !selectable
        ) return
        panel.onSortieAudio?.invoke(id)
    }
}
