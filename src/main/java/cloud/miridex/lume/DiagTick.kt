package cloud.miridex.lume

// Uploads session diagnostics while a session is active, then re-schedules itself every two minutes.
internal class DiagTick(private val activity: MainActivity) : Runnable {
  override fun run() { val current = activity
    if (current.session != null) DiagUpload.envoyer(current, current.cloud, "session", current.target)
    // Always re-posted, even without a session, so the two-minute loop keeps going.
    current.ui.postDelayed(this, 120_000)
  }
}
