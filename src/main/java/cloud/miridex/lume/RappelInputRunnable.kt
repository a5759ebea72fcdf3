package cloud.miridex.lume

// Réémission de l'état de la manette toutes les 200 ms tant qu'une session est ouverte.
class RappelInputRunnable(private val activity: MainActivity) : Runnable {
    override fun run() {
        if (activity.session != null) activity.gamepad.reemettre()
        // Always reposts itself, even without a session, so only removing the callback stops the
        // loop.
        activity.ui.postDelayed(this, 200L)
    }
}
