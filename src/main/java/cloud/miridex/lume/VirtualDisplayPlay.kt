package cloud.miridex.lume

/** Creates the tracked virtual display for the journal scope and returns the play result. */
internal suspend fun MainActivity.virtualDisplayPlay(
    journalScope: String, cible: ConnectionTarget, mode: VirtualMode,
    usage: VirtualDisplayUsage, application: String?
): VirtualPlayResult = createTrackedVirtualDisplay(
    virtualJournal,
    journalScope,
    VirtualDisplayFetch(cible, mode, usage),
    VirtualPlayRequest(cible, mode, application, usage)
)
