/*
 * Passes each sample unless it is the same instance as the one last accepted; equal copies still
 * pass.
 */
package cloud.miridex.lume

internal class NativeLatencySampleGate<T : Any> {
    private var previous: T? = null

    fun accept(sample: T): Boolean {
        if (sample === previous) return false
        previous = sample
        return true
    }
}
