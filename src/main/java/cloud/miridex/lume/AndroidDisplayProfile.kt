package cloud.miridex.lume

import android.app.Activity
import android.os.Build
import android.util.DisplayMetrics
import kotlin.math.abs
import kotlin.math.ln

/** Oriente la taille d'affichage selon le mode demandé. */
fun sessionDisplaySize(width: Int, height: Int, mode: AndroidOrientationMode): Pair<Int, Int> {
    // Clamped so zero or negative sizes still yield a positive pair.
    val safeWidth = width.coerceAtLeast(1)
    val safeHeight = height.coerceAtLeast(1)
    // PORTRAIT puts the short side first, AUTO keeps the given order, and other modes put the long
    // side first, so 1080x2400 becomes 2400x1080.
    return when (mode) {
        AndroidOrientationMode.PORTRAIT -> minOf(safeWidth, safeHeight) to maxOf(safeWidth, safeHeight)
        AndroidOrientationMode.AUTO -> safeWidth to safeHeight
        else -> maxOf(safeWidth, safeHeight) to minOf(safeWidth, safeHeight)
    }
}

/** Taille d'affichage disponible pour la session, avec repli sur les métriques réelles de l'écran. */
@Suppress("DEPRECATION")
fun Activity.fullSessionDisplaySize(mode: AndroidOrientationMode): Pair<Int, Int> {
    val platformBounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val metrics = if (isInMultiWindowMode) {
            windowManager.currentWindowMetrics
        } else {
            // Hors multi-fenêtre : on veut l'écran complet.
            windowManager.maximumWindowMetrics
        }
        metrics.bounds.let { it.width() to it.height() }
    } else {
        null
    }
    // Below R, or when the bounds are empty, fall back to the display's real metrics.
    if (platformBounds != null && platformBounds.first > 0 && platformBounds.second > 0) {
        return sessionDisplaySize(platformBounds.first, platformBounds.second, mode)
    }
    val metrics = DisplayMetrics()
    windowManager.defaultDisplay.getRealMetrics(metrics)
    return sessionDisplaySize(metrics.widthPixels, metrics.heightPixels, mode)
}

/** Choisit le mode qui respecte d'abord le ratio visible de l'écran, puis sa surface et sa fréquence. */
internal fun recommendedVirtualMode(
    modes: List<VirtualMode>,
    profile: DeviceProfile
): VirtualMode? {
    val screenWidth = profile.screenW.coerceAtLeast(1)
    val screenHeight = profile.screenH.coerceAtLeast(1)
    // Aspect and area are scored as abs(ln(ratio)), so double and half score alike. A 16:9 mode on
    // a 20:9 screen scores ln(1.25) ≈ 0.22.
    val screenAspect = screenWidth.toDouble() / screenHeight
    val screenArea = screenWidth.toDouble() * screenHeight
    // Capped at 60, so a 120 Hz screen targets 60 Hz.
    val targetHz = profile.refreshHz.coerceIn(1, 60)
    return modes
        .filter { it.width > 0 && it.height > 0 && it.refreshHz > 0 }
        .minWithOrNull(
            compareBy<VirtualMode>(
                { abs(ln(it.width.toDouble() / it.height / screenAspect)) },
                { abs(ln((it.width.toDouble() * it.height) / screenArea)) },
                // On préfère un mode qui ne dépasse pas la fréquence visée de l'écran.
                { if (it.refreshHz <= targetHz) 0 else 1 },
                { abs(it.refreshHz - targetHz) }
            )
        )
}
