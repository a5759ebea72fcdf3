package cloud.miridex.lume

import java.util.concurrent.CancellationException

/** Exécute [geste] et rapporte sa durée (ou son échec) sous le nom [quoi]. */
internal suspend fun mesurer(quoi: String, geste: suspend () -> Unit): String = try {
    // nanoTime is monotonic, and integer division truncates: 1_999_999 ns is reported as 1 ms.
    val t0 = System.nanoTime()
    geste()
    "%-9s · %d ms".format(quoi, (System.nanoTime() - t0) / 1_000_000)
} catch (e: Exception) {
    if (e is CancellationException) throw e // préserve l'annulation de la coroutine
    "%-9s · ÉCHEC — %s".format(quoi, e.message ?: e.javaClass.simpleName)
}
