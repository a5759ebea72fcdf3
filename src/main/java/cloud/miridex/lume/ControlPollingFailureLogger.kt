/*
 * Turns any exception passed in into one diagnostic log entry that carries its message.
 */
package cloud.miridex.lume

internal object ControlPollingFailureLogger : (Exception) -> Unit {
  override fun invoke(error: Exception) = DiagLog.add("multi-recepteur: lecture demandes échouée — " + error.message)
}
