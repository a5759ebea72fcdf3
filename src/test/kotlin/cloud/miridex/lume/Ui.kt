package cloud.miridex.lume

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Reads and drives the screen as a person would: visible texts, a tap on a labelled control. */
object Ui {
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View, shownOnly: Boolean = true): List<String> = collect(view, shownOnly).map { it.text.toString() }

    fun tap(activity: Activity, label: String) = tap(activity.window.decorView, label)

    /** A tap inside one view tree (a dialog's panel, for instance), once the control shows (20 s at most). */
    fun tap(root: View, label: String) {
        val end = System.currentTimeMillis() + 20_000
        var target = collect(root).lastOrNull { it.text.toString() == label }
        while (target == null && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
            target = collect(root).lastOrNull { it.text.toString() == label }
        }
        if (target == null) fail("« $label » absent de l'écran : ${texts(root)}").let { return }
        // A card's title has no listener itself: the tap reaches the nearest parent that has one.
        generateSequence<View>(target) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }?.performClick()
            ?: target.performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Lets the main looper and background work run until the condition holds (20 s at most). */
    fun waitUntil(activity: Activity, what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("$what : ${texts(activity)}")
    }

    /** The one-time diagnostics notice, answered (« J'ai compris ») before the app starts. */
    fun noticeAnswered() {
        RuntimeEnvironment.getApplication().getSharedPreferences("lume", Context.MODE_PRIVATE).edit()
            .putBoolean("diag_informe_v2", true).commit()
    }

    fun waitForText(activity: Activity, text: String) =
        waitUntil(activity, "« $text » attendu") { texts(activity).any { it.contains(text) } }

    private fun collect(view: View, shownOnly: Boolean = true): List<TextView> = when {
        if (shownOnly) !view.isShown else view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { collect(view.getChildAt(it), shownOnly) }
        view is TextView && view.text.isNotBlank() -> listOf(view)
        else -> emptyList()
    }
}
