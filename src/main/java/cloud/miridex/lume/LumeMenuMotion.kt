/*
 * Decides whether motion is allowed and plays the panel's entrance animation. Motion is off if any
 * one of three checks says so: the system animator setting, the "ui_reduce_motion" preference, or
 * touch exploration. enter always resets first, so a view left unanimated is fully opaque and in
 * place.
 */
package cloud.miridex.lume

import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.view.animation.DecelerateInterpolator

/** Points d'entrée minimalistes ; toute animation est désactivée par l'OS, la préférence utilisateur ou le lecteur d'écran. */
internal object LumeMenuMotion {
    fun enabled(context: Context): Boolean {
        if (!ValueAnimator.areAnimatorsEnabled()) return false
        val lume = context.getSharedPreferences("lume", Context.MODE_PRIVATE)
        if (lume.getBoolean("ui_reduce_motion", false)) return false
        // If the service is missing, the safe cast yields null, and `!= true` then allows motion.
        val accessibility = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        return accessibility?.isTouchExplorationEnabled != true
    }

    fun reset(view: View) {
        // Cancelling first stops a running animation from overwriting the values set below.
        view.animate().cancel()
        view.alpha = 1f
        view.translationY = 0f
    }

    fun enter(view: View) {
        reset(view)
        if (!enabled(view.context)) return
        // The view starts slightly faded and 12 dp lower, then decelerates to rest over 180 ms.
        view.alpha = 0.88f
        view.translationY = LumeMenuChrome.dp(view.context, 12).toFloat()
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(180L)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }
}
