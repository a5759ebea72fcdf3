/*
 * Opens the private SharedPreferences file "lume_virtual_journal" and wraps it in a new
 * VirtualDisplayJournal on each invoke.
 */
package cloud.miridex.lume

import android.content.Context

internal class VirtualJournalProvider(private val activity: MainActivity) :
    Function0<VirtualDisplayJournal> {
    override fun invoke(): VirtualDisplayJournal {
        return VirtualDisplayJournal(
            activity.getSharedPreferences("lume_virtual_journal", Context.MODE_PRIVATE)
        )
    }
}
