package cloud.miridex.lume

internal class PersonalShellHostNoteLookup(
    private val activity: MainActivity
) : (String) -> String? {

/**
 * Null when the journal holds no entry for this account and host.
 */
override fun invoke(hostId: String): String? =
        // Note de la dernière opération virtuelle enregistrée pour ce compte et ce PC.
        activity.virtualJournal.read(VirtualDisplayJournal.scope(activity.cloud.email, hostId))?.note
}
