package cloud.miridex.lume

/**
 * Which PC becomes the active one when a launch starts.
 */
internal object PersonalPcSelectionTransaction {
    /**
     * The launching PC's id, or null to leave the selection as it is: when that PC is not in the
     * visible list, or is already both the active and the selected one.
     */
    fun selectionForLaunch(
        activePcId: String?,
        selectedPcId: String?,
        visiblePcIds: List<String>,
        launchingPc: CloudDevice,
    ): String? {
        if (launchingPc.id !in visiblePcIds) return null
        if (activePcId == launchingPc.id && selectedPcId == launchingPc.id) return null
        return launchingPc.id
    }
}
